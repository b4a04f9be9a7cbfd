/*
 * Worker thread for TunerEngine that reads each message number as a WorkType and treats the
 * payload as the shared TuningState whose paused and locked flags it sets.
 */
package com.zalbenor.violintuner.engine;

import com.zalbenor.violintuner.engine.TunerEngine.TuningState;
import com.zalbenor.violintuner.engine.TunerEngine.WorkType;

class TunerWorker extends MessageThread {

    final TunerEngine tuner;

    TunerWorker(TunerEngine tuner) {
        super();
        this.tuner = tuner;
    }

    /**
     * 消息的处理函数
     */
    @Override
    public void handle(int what, Payload payload) throws InterruptedException {
        TuningState ts = (TuningState) payload;
        // what must be a WorkType ordinal, as posted below; a value out of range throws
        // ArrayIndexOutOfBoundsException.
        switch (WorkType.values()[what]) {
        case kMsgTunning:
            tuner.runTuning(ts, this);
            break;
        case kMsgTunningDone: // 调谐锁定工作已经完成
            ts.locked = true;
            break;
        case kMsgPause:
            ts.paused = true;
            // Clearing drops any queued tuning messages; the ack itself falls to default and does
            // nothing here.
            this.post(WorkType.kMsgPauseAck.ordinal(), null, true);
            break;
        case kMsgResume:
            ts.paused = false;
            ts.locked = false; 
            // Resuming posts a fresh tuning request with the same state, so tuning restarts after
            // the pause.
            this.post(WorkType.kMsgTunning.ordinal(), ts, false);
            break;
        default:
            break;
        }
    }
}
