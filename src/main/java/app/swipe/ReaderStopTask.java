/*
 * Runnable that, when run, calls cancelSwipe on the handler held by the given swipe worker.
 */
package app.swipe;

class ReaderStopTask implements Runnable {
    final CardReaderDriver.SwipeWorker worker;
    ReaderStopTask(CardReaderDriver.SwipeWorker worker) {
        this.worker = worker;
    }

    @Override
    public void run() {
        worker.handler.cancelSwipe();
    }
}
