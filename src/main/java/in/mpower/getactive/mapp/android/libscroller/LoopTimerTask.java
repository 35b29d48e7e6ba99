/*
 * Animates a fling on a LoopView from a Timer. Each run moves totalScrollY by a step derived from
 * the current velocity, decays the velocity by 20 toward zero, and asks the view's handler to
 * redraw. The first run takes the velocity from vY, clamped to ±2000. Once |velocity| is 20 or
 * less, the task cancels the timer and sends MSG_SETTLE instead of moving.
 */
package in.mpower.getactive.mapp.android.libscroller;

import java.util.Timer;
import java.util.TimerTask;

final class LoopTimerTask extends TimerTask {

    LoopTimerTask(LoopView loopView, float vY, Timer timer)
    {
        this.loopView = loopView;
        // sentinel: velocity is taken from vY on the first run
        velocity = 2.147484E+009F;
        this.vY = vY;
        this.timer = timer;
    }

    public final void run()
    {
        // The sentinel marks the first run. For example, vY of -3500 gives -2000, while vY of 800
        // stays 800.
        if(velocity == 2.147484E+009F)
            if(Math.abs(vY) > 2000F)
            {
                if(vY > 0.0F)
                    velocity = 2000F;
                else
                    velocity = -2000F;
            } else
            {
                velocity = vY;
            }
        if(Math.abs(velocity) >= 0.0F && Math.abs(velocity) <= 20F)
        {
            timer.cancel();
            loopView.handler.sendEmptyMessage(LoopView.MSG_SETTLE);
            return;
        }
        // A velocity of 2000 gives a step of 2000*10/1000 = 20 per run. Subtracting it means a
        // positive velocity decreases totalScrollY.
        int i = (int)(velocity * 10.0F / 1000F);
        loopView.totalScrollY = loopView.totalScrollY - i;
        if(!loopView.isLoop)
        {
            // Without looping, scrolling is limited to between -positon and -positon + size - 1
            // units of textHeight * lineSpacing. Past either limit, the scroll is pinned there and
            // the velocity is set to ±40 toward the inside.
            if(loopView.totalScrollY <= (int)((float)(-loopView.positon) * (loopView.textHeight * loopView.lineSpacing)))
            {
                // The decay below cuts this to 20 in the same run, so the next run settles without
                // moving further.
                velocity = 40F;
                loopView.totalScrollY = (int)((float)(-loopView.positon) * (loopView.textHeight * loopView.lineSpacing));
            } else
            if(loopView.totalScrollY >= (int)((float)(-loopView.positon + loopView.arrayList.size() - 1) * (loopView.textHeight * loopView.lineSpacing)))
            {
                loopView.totalScrollY = (int)((float)(-loopView.positon + loopView.arrayList.size() - 1) * (loopView.textHeight * loopView.lineSpacing));
                velocity = -40F;
            }
        }
        if(velocity < 0.0F)
            velocity = velocity + 20F;
        else
            velocity = velocity - 20F;
        loopView.handler.sendEmptyMessage(LoopView.MSG_INVALIDATE);
    }

    final LoopView loopView;
    final Timer timer;
    float velocity;
    final float vY;
}
