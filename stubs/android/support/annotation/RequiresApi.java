// Stand-in for the support library's @RequiresApi annotation (served by no registry here).
package android.support.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface RequiresApi {
    int api() default 1;
}
