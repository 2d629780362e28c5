/* Stand-in of the platform: a handler a scheduled task may give for messages about its runs. */
package kd.bos.schedule.api;

public interface MessageHandler {
}
