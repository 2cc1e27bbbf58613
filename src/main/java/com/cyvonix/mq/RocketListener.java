package com.cyvonix.mq;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Topic可以编写在注解上或者编写在配置文件中，Tag编写在注解上
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface RocketListener {

    /**
     * Rocket Topic
     *
     * @return String
     */
    String topic() default "";

    /**
     * Rocket Tag
     *
     * @return String[]
     */
    String[] tag() default "*";
}
