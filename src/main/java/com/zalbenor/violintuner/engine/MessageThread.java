/*
 * Runs one background thread that takes messages off a FIFO queue and passes each to the
 * subclass's handle, one at a time in posting order. Other threads call post or shutdown, and both
 * go through enqueue, which appends under lock and wakes the loop in run. The constructor already
 * starts the thread, so start must not be called again.
 */
package com.zalbenor.violintuner.engine;

import java.util.Vector;

abstract public class MessageThread extends Thread {

    static public class Payload {
    }

    static public class Message {
        public int what;
        public Payload payload;
        public boolean quit;
    }

    /**
     * Guards queue: run waits on this object and enqueue notifies it, so every read or change of
     * queue happens inside synchronized(lock).
     */
    protected Object lock = new Object();
    protected Vector<Message> queue = new Vector<Message>();
    boolean running = false;

    /**
     * 构造MessageThread，开启线程
     */
    public MessageThread() {
        super();
        this.start();
        this.running = true;
    }

    // 具体的消息回调函数, 重载
    public abstract void handle(int what, Payload payload) throws InterruptedException;

    public void post(int what, Payload payload, boolean clearAllPrevious) throws InterruptedException {
        Message msg = new Message();
        msg.what = what;
        msg.payload = payload;
        msg.quit = false;

        enqueue(msg, clearAllPrevious);

    }

    protected void enqueue(Message msg, boolean delPrevious) {
        synchronized (lock) {
            // Clearing drops messages still waiting, so this one is handled next; a message
            // already inside handle still runs to its end.
            if (delPrevious) {
                queue.clear();
            }
            queue.add(msg);
            lock.notify();
        }
    }

    /**
     * 检查线程是否在运行
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * 停止消息子线程
     */
    public void shutdown() throws InterruptedException {
        Message msg = new Message();
        msg.what = 0;
        msg.payload = null;
        msg.quit = true;

        // Not cleared, so messages posted earlier are handled before the loop reaches quit; join
        // then blocks until run returns.
        enqueue(msg, false);
        this.join();
        this.running = false;
    }

    /**
     * 线程循环体
     */
    public void run() {

        while (true) {
            try {
                Message msg;
                // 竞争取得消息
                synchronized (lock) {
                    // 等待有消息再工作
                    while (queue.size() == 0) {
                        lock.wait();
                    }

                    msg = queue.firstElement();
                    // 删除已经取得的消息
                    queue.remove(msg);
                }
                // 线程终结
                if (msg.quit)
                    break;
                // fire message handler
                handle(msg.what, msg.payload);
            } catch (InterruptedException e) {
                // An interrupt is only printed and the loop carries on; only a quit message ends
                // it.
                e.printStackTrace();
            }
        }
        return;
    }

}
