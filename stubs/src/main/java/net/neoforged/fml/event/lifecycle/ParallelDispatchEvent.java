// Stand-in for NeoForge/FML: net.neoforged.fml.event.lifecycle.ParallelDispatchEvent, a plain replacement written from the mod's calls.
package net.neoforged.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.neoforged.bus.api.Event;

/** A setup event whose queued work the host runs on the main thread after the event is posted. */
public abstract class ParallelDispatchEvent extends Event {
    private final List<Runnable> work = new ArrayList<>();

    public CompletableFuture<Void> enqueueWork(Runnable runnable) {
        CompletableFuture<Void> f = new CompletableFuture<>();
        work.add(() -> {
            try {
                runnable.run();
                f.complete(null);
            } catch (Throwable t) {
                f.completeExceptionally(t);
                throw t;
            }
        });
        return f;
    }

    /** Host side: runs the work queued during dispatch, in order. */
    public void runEnqueuedWork() {
        List<Runnable> copy = new ArrayList<>(work);
        work.clear();
        copy.forEach(Runnable::run);
    }
}
