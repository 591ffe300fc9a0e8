package transfer;

/**
 * A copy of fileCount files into the Downloads folder folderName. state is the screen step: 1 setup,
 * 2 transfer.
 */
public class TransferTask {

    public int state;
    /**
     * 1 keep both, 2 skip, 3 replace an existing file of the same name.
     */
    public int conflictMode;
    public String label;
    public String folderName;
    public int fileCount;
    public long totalSize;

    public TransferItem[] items = new TransferItem[0];
    public int currentIndex = -1;
    public boolean skipCompleted;
    public boolean cancelled;
    public boolean started;
    public boolean running;
    public boolean stopped;
    public float progress;

    public TransferTask() {
    }

    public TransferTask(int conflictMode, String label, String folderName, int fileCount, long totalSize) {
        this.conflictMode = conflictMode;
        this.label = label;
        this.folderName = folderName;
        this.fileCount = fileCount;
        this.totalSize = totalSize;
    }

    /**
     * Clears the run's progress; a cancel stays in force.
     */
    public void reset() {
        items = new TransferItem[fileCount];
        currentIndex = -1;
        started = running = stopped = false;
        progress = 0;
    }

    public void markRunning() {
        started = running = true;
        stopped = false;
    }

    public void stop() {
        running = false;
        stopped = true;
    }

    public void updateProgress() {
        long received = 0;
        for (TransferItem item : items) {
            if (item != null) received += item.receivedBytes;
        }
        progress = totalSize > 0 ? Math.min(1f, received * 1f / totalSize) : 0f;
    }

    public float getProgressFraction() {
        return progress;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isTransferring() {
        return running && !cancelled;
    }

    public boolean isStopped() {
        return stopped || cancelled;
    }

    /**
     * Stopped while the current file was being pulled.
     */
    public boolean isFailed() {
        TransferItem item = currentIndex >= 0 && currentIndex < items.length ? items[currentIndex] : null;
        return stopped && item != null && item.started && !item.isCompleted();
    }

    /**
     * Stopped with no file left half pulled.
     */
    public boolean isDone() {
        return stopped && !isFailed();
    }

    /**
     * Done, through the last file.
     */
    public boolean isFinished() {
        return isDone() && currentIndex >= fileCount - 1;
    }
}
