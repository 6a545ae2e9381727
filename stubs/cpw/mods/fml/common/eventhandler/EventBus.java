// Stand-in for FML's EventBus: calls the registered objects' @SubscribeEvent methods by event type.
package cpw.mods.fml.common.eventhandler;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class EventBus {
    private final List<Object> listeners = new ArrayList<Object>();
    private final Class<? extends Annotation> handlerAnnotation;

    public EventBus() {
        this(SubscribeEvent.class);
    }

    /** A bus whose handlers carry another annotation (the server stand-in's mod lifecycle events). */
    public EventBus(Class<? extends Annotation> handlerAnnotation) {
        this.handlerAnnotation = handlerAnnotation;
    }

    public void register(Object target) {
        listeners.add(target);
    }

    public void unregister(Object target) {
        listeners.remove(target);
    }

    /**
     * Unlike FML, whose post takes an Event and returns whether it was cancelled, this stub takes
     * any object and returns nothing.
     */
    public void post(Object event) {
        for (Object listener : new ArrayList<Object>(listeners)) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(handlerAnnotation) && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (InvocationTargetException e) {
                        throw new RuntimeException(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
    }
}
