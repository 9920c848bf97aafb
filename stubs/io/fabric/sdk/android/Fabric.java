// Stand-in for the Fabric SDK (crash reporting is not rebuilt): with() logs the kits it starts.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

public class Fabric {
    private final Kit[] kits;

    private Fabric(Kit[] kits) {
        this.kits = kits;
    }

    public static Fabric with(Fabric fabric) {
        for (Kit kit : fabric.kits) {
            Log.i("Fabric", "with " + kit.getClass().getName());
        }
        return fabric;
    }

    public static class Builder {
        private Kit[] kits = new Kit[0];

        public Builder(Context context) {
        }

        public Builder kits(Kit... kits) {
            this.kits = Arrays.copyOf(kits, kits.length);
            return this;
        }

        public Fabric build() {
            return new Fabric(kits);
        }
    }
}
