package eu.alvavan.common.binding.api;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** 
 * A factory used to create bindings for fields and methods annotated with {@link Sink}.
 */
public interface SinkFactory<T> {
  /**
   * Creates a {@link Binding} for the field.
   *
   * @param field the field that should be bound
   * @return the binding
   */
  public Binding createFieldBinding(Field field);
  
  /**
   * Creates a {@link Binding} for the method.
   * @param method the method that should be bound
   * @return the binding
   */
  public Binding createMethodBinding(Method method);
}
