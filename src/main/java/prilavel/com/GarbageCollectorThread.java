/*
 * Requests a garbage collection every four seconds, looping until the thread is interrupted.
 */
package prilavel.com;

final class GarbageCollectorThread extends Thread {
   public final void run() {
      try {
         while(true) {
            sleep(4000L);
            Runtime.getRuntime().gc();
         }
      } catch (InterruptedException e) {
         e.printStackTrace();
      }
   }
}
