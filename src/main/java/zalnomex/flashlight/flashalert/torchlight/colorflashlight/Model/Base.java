/*
 * Gives subclasses a toString that returns the object's fields serialized as JSON by Gson.
 */
package zalnomex.flashlight.flashalert.torchlight.colorflashlight.Model;

import android.support.annotation.NonNull;

import com.google.gson.Gson;

public class Base {
    public Base() {

    }

    @NonNull
    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
