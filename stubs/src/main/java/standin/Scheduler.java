// Part of the stand-in for the Minecraft server.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** Runs tasks on the server thread, in the order they were scheduled, on the tick they are due. */
public class Scheduler implements BukkitScheduler {

    private final StandinServer server;
    private final List<Task> tasks = new ArrayList<>();
    private int nextId = 1;

    Scheduler(final StandinServer server) {
        this.server = server;
    }

    final class Task implements BukkitTask {
        private final int id = nextId++;
        private final Plugin owner;
        private final Runnable body;
        private final long period;
        private long due;
        private boolean cancelled;

        Task(final Plugin owner, final Runnable body, final long delay, final long period) {
            this.owner = owner;
            this.body = body;
            this.due = server.getCurrentTick() + Math.max(1, delay);
            this.period = period;
        }

        @Override public boolean isCancelled() { return cancelled; }
        @Override public void cancel() { cancelled = true; }
    }

    private BukkitTask add(final Plugin plugin, final Runnable body, final long delay, final long period) {
        final Task task = new Task(plugin, body, delay, period);
        tasks.add(task);
        return task;
    }

    @Override
    public BukkitTask runTask(final Plugin plugin, final Runnable task) {
        return add(plugin, task, 1, -1);
    }

    @Override
    public BukkitTask runTaskLater(final Plugin plugin, final Runnable task, final long delay) {
        return add(plugin, task, delay, -1);
    }

    @Override
    public BukkitTask runTaskTimer(final Plugin plugin, final Runnable task, final long delay, final long period) {
        // A negative period makes the task repeat every tick here, while Bukkit's scheduler runs
        // such a task only once.
        return add(plugin, task, delay, Math.max(1, period));
    }

    @Override
    public void cancelTasks(final Plugin plugin) {
        for (final Task t : tasks) {
            if (t.owner == plugin) t.cancel();
        }
    }

    /** Runs every task due by this tick; a task that throws is logged and, if repeating, kept. */
    void tick(final int now) {
        final List<Task> due = new ArrayList<>();
        for (final Task t : tasks) {
            if (!t.cancelled && t.due <= now) due.add(t);
        }
        due.sort(Comparator.comparingLong((Task t) -> t.due).thenComparingInt(t -> t.id));
        for (final Task t : due) {
            if (t.cancelled) continue;
            try {
                t.body.run();
            } catch (final RuntimeException | LinkageError e) {
                t.owner.getLogger().log(java.util.logging.Level.SEVERE, "Task " + t.id + " failed", e);
            }
            if (t.period > 0) t.due = now + t.period;
            else t.cancel();
        }
        tasks.removeIf(t -> t.cancelled);
    }
}
