// Stand-in for the Facebook Audience Network SDK, which no registry here serves: it lets the
// app run with no network, and no ad ever loads.
package com.facebook.ads;

public class AdError {
}
