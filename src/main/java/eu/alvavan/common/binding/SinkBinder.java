/*
 * Scans the runtime subclass's fields and methods for the Sink annotation when it is constructed,
 * creates one factory per annotated member through reflection, and keeps the binding each factory
 * returns. Nothing is applied at that point; applyBindings later hands this object to every
 * collected binding. synchronize forwards to the child map and then flushes the updater map, while
 * isSynchronized consults only the children.
 */
package eu.alvavan.common.binding;

import eu.alvavan.common.binding.api.Binding;
import eu.alvavan.common.binding.api.Sink;
import eu.alvavan.common.binding.api.SinkFactory;
import eu.alvavan.common.binding.api.Updater;
import eu.alvavan.common.signal.SignalException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Binds the fields and methods of inheriting classes that are annotated with {@link Sink}.
 * 
 * For every annotated member a sink is created by the factory named in the annotation, and the
 * sink creates the {@link Binding} for that member.
 */
public class SinkBinder implements Synchronizable {
  private Map<String, Synchronizable> children = new HashMap<String, Synchronizable>();
  private Map<String, SinkFactory<?>> sinksByName = new HashMap<String, SinkFactory<?>>();
  private Vector<Binding> bindings = new Vector<Binding>();
  private Map<String, Updater<?>> updaters = new HashMap<String, Updater<?>>();
  protected String name;
  
  protected Logger logger;

  /**
   * bindAll runs inside this constructor, before subclass field initializers execute, but it only
   * reads reflection metadata, so that order is harmless.
   */
  protected SinkBinder(String name) {
    if (name == null) {
      throw new NullPointerException();
    }
    if (name.isEmpty()) {
      throw new IllegalArgumentException();
    }

    this.name = name;
    logger = LoggerFactory.getLogger(getClass());
    bindAll();
  }
  
  private void bindField(Field field) {
    Sink annotation = field.getAnnotation(Sink.class);
    if (annotation == null) {
      return;
    }

    // The sink name is the field name with its first letter upper-cased, e.g. field "speed" gives
    // sink "Speed".
    String sinkName = field.getName().substring(0, 1).toUpperCase() + field.getName().substring(1);
 
    // first, we create the sink, named after the field with a capitalized first letter
    SinkFactory<?> sink;
    try {
      sink = createSink(annotation.factory(), sinkName, annotation.deferred());
      // A second member with the same sink name replaces the earlier map entry, but both bindings
      // stay in the list, e.g. field "speed" and method "setSpeed" both yield "Speed".
      sinksByName.put(sinkName, sink);
    } catch (Exception e) {
      throw new SignalException("Failed to create sink for field " + field.getName(), e);
    }
    
    try {
      // map the Sink to the field

      Binding binding = sink.createFieldBinding(field);
      bindings.add(binding);
    } catch (Exception e) {
      throw new SignalException("Failed to map sink to field " + field.getName(), e);
    }

  }

  private void bindMethod(Method method) {
    Sink annotation = method.getAnnotation(Sink.class);
    if (annotation == null) {
      return;
    }
    
    String methodName = method.getName();
    // Only a leading "set" is stripped and the rest is not re-cased: "setSpeed" gives "Speed",
    // while "update" stays "update".
    if (methodName.startsWith("set")) {
      methodName = methodName.substring("set".length());
    }
    // A method named exactly "set" would leave an empty sink name, so it is rejected.
    if (methodName.isEmpty()) {
      throw new SignalException("Failed to map method to sink: 'set()' is not allowed as method name!");
    }
    
    // create the sink
    SinkFactory<?> sink;
    try {
      sink = createSink(annotation.factory(), methodName, annotation.deferred());
      sinksByName.put(methodName, sink);
    } catch (Exception e) {
      throw new SignalException("Failed to create sink for method " + method.getName(), e);
    }
    
    try {
      // map method to Sink
      Binding binding = sink.createMethodBinding(method);
      bindings.add(binding);
    } catch (Exception e) {
      throw new SignalException("Failed to map method to field " + method.getName(), e);
    }

  }
  
  protected void bindAll() {
    Class<?> clazz = getClass();
    
    // Walks from the runtime class upward and stops at SinkBinder or Object, so members of this
    // class are never scanned and subclass members are bound before inherited ones.
    while ((clazz != null) && (!clazz.equals(Object.class)) && (!clazz.equals(SinkBinder.class))) {
      Field[] fields = clazz.getDeclaredFields();
      for (Field field : fields) {
        bindField(field);
      }

      Method[] methods = clazz.getDeclaredMethods();
      for (Method method : methods) {
        bindMethod(method);
      }
      
      clazz = clazz.getSuperclass();
    }
  }
  
  private SinkFactory<?> createSink(Class<? extends SinkFactory<?>> factoryClass, String sinkName, boolean deferred) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
    // getConstructor finds only a public (String, boolean) constructor; without one the resulting
    // NoSuchMethodException is wrapped in a SignalException by the caller.
    Constructor<? extends SinkFactory<?>> constructor = factoryClass.getConstructor(String.class, boolean.class);
    return constructor.newInstance(sinkName, deferred);
  }

  @Override
  public void synchronize() {
    // Children are synchronized before updaters flush; the boolean returned by flush is ignored.
    synchronizeChildren();
    flushUpdaters();
  }
  
  @Override
  public boolean isSynchronized() {
    // Returns true when there are no children, whatever state the updaters are in.
    if (!allChildrenSynchronized()) {
      return false;
    }
    
    return true;
  }
  
  private void synchronizeChildren() {
    for (Synchronizable child : children.values()) {
      child.synchronize();
    }
  }
  
  private void flushUpdaters() {
    for (Updater<?> updater : updaters.values()) {
      updater.flush();
    }
  }
  
  private boolean allChildrenSynchronized() {
    for (Synchronizable child : children.values()) {
      if (!child.isSynchronized()) {
        return false;
      }
    }
    
    return true;
  }

  protected void applyBindings() {
    for (Binding binding : bindings) {
      // Every binding receives this instance as its target.
      binding.apply(this);
    }
  }
}
