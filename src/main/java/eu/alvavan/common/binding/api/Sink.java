package eu.alvavan.common.binding.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This is used to annotate fields or methods that should be a sink for receiving data bindings.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.FIELD })
public @interface Sink {
  /** The factory type used to create the binding for the annotated target */
  public Class<? extends SinkFactory<?>> factory();
  
  /** Flag passed to the factory together with the sink name */
  public boolean deferred() default false;
}
