/*
 * Runtime-retained annotation for fields, so reflection can read each annotated field's short and
 * long names, aliases, required and hidden flags, value and converter classes, and the name–value
 * separator, which defaults to "=".
 */
package belnodor.cli;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import belnodor.defaults.DefaultConverterType;
import belnodor.defaults.DefaultValueType;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface CommandOption {
    String[] aliases() default {};

    boolean required() default false;

    String shortName() default "";

    String longName() default "";

    boolean hidden() default false;

    Class valueType() default DefaultValueType.class;

    String separator() default "=";

    Class converterType() default DefaultConverterType.class;
}
