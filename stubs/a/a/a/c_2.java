// Stand-in name for EventBus 2.4.0's EventBus (the default bus): hands on to it.
package a.a.a;

import de.greenrobot.event.EventBus;

public class c_2 {

    private static final c_2 INSTANCE = new c_2(EventBus.getDefault());

    private final EventBus bus;

    private c_2(EventBus bus) {
        this.bus = bus;
    }

    /** EventBus.getDefault() */
    public static c_2 a() {
        return INSTANCE;
    }

    /** register(subscriber) */
    public void a(Object subscriber) {
        bus.register(subscriber);
    }

    /** isRegistered(subscriber) */
    public boolean b(Object subscriber) {
        return bus.isRegistered(subscriber);
    }

    /** unregister(subscriber) */
    public void c(Object subscriber) {
        bus.unregister(subscriber);
    }

    /** post(event) */
    public void d(Object event) {
        bus.post(event);
    }
}
