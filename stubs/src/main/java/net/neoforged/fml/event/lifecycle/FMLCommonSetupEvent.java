// Stand-in for FML's FMLCommonSetupEvent: a mod-bus event whose enqueued work the start program runs afterwards.
package net.neoforged.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class FMLCommonSetupEvent extends Event implements IModBusEvent {
    private final List<Runnable> work = new ArrayList<>();

    /** Queues work to run after the event has been posted (see {@link #runEnqueuedWork()}). */
    public CompletableFuture<Void> enqueueWork(Runnable task) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        synchronized (work) {
            // Nothing runs until runEnqueuedWork is called; in FML, the loader runs queued work
            // itself after the event.
            work.add(() -> {
                try {
                    task.run();
                    done.complete(null);
                } catch (Throwable t) {
                    done.completeExceptionally(t);
                    throw t;
                }
            });
        }
        return done;
    }

    /** Runs the queued work in order on the calling thread, then empties the queue. Called by the start program. */
    public void runEnqueuedWork() {
        List<Runnable> tasks;
        synchronized (work) {
            tasks = new ArrayList<>(work);
            work.clear();
        }
        tasks.forEach(Runnable::run);
    }
}
