package com.cyreno.sfl.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

/**
 * This class encapsulates all the animation and rendering of particles. Since it's a pop up view,
 * create a new instance whenever an animation needs to be done. All particles are animated
 * together in a single render call.
 *
 * Fill out all particles you plan to animate before you pass them to the view. The view, when
 * it's rendered, will ask each particle to update itself in its update() method.
 */
public class SFLParticleRendererView extends SFLPopupView {
	/**
	 * onUpdate runs once per frame, before any particle is updated.
	 */
	public interface SFLParticleRendererViewListener {
		void onUpdate();
	}

	private static final String TAG = "SFLParticleRendererView";

	private List<SFLParticle> particleList = new ArrayList<SFLParticle>();
	/**
	 * Reused every frame so onDraw does not allocate.
	 */
	private List<SFLParticle> particlesToRemove = new ArrayList<SFLParticle>(100);
	private boolean removeSelfWhenAllParticlesDead = true;
	private SFLParticleRendererViewListener listener;
	private Paint paint = new Paint();
	private Rect srcRect = new Rect();
	private Rect dstRect = new Rect();

	public SFLParticleRendererView(Context context) {
		super(context);
		setClickable(false);
		setWillNotDraw(false);
	}

	@Override
	protected boolean useStandardBackgroundDim() {
		return false;
	}

	@Override
	protected boolean useStandardShowAnimation() {
		return false;
	}

	@Override
	protected boolean useStandardHideAnimation() {
		return false;
	}

	@Override
	protected void layoutViews(int rootWidth, int rootHeight, boolean hasSizeChanged) {
		invalidate(); // this make onDraw get called
	}

	public void addParticle(SFLParticle particle) {
		particleList.add(particle);
		invalidate(); // this make onDraw get called
	}

	public void addParticles(List<SFLParticle> newParticlesList) {
		particleList.addAll(newParticlesList);
		invalidate(); // this make onDraw get called
	}

	public void killAllParticles() {
		particleList.clear();
		listener = null;
		// The listener is dropped first so no further callbacks happen while the view is being
		// removed.
		SFLPopupViewManager.instance().removePopupView(this);
	}

	public List<SFLParticle> getParticles() {
		return particleList;
	}

	public void setListener(SFLParticleRendererViewListener listener) {
		this.listener = listener;
	}

	public void setRemoveSelfWhenAllParticlesDead(boolean removeSelfWhenAllParticlesDead) {
		this.removeSelfWhenAllParticlesDead = removeSelfWhenAllParticlesDead;
	}

	public long getMinEndTime() {
		// With no particles this returns the current time, so a caller sees them as already
		// finished.
		long minEndTime = SystemClock.uptimeMillis();

		if(particleList != null && !particleList.isEmpty()) {
			minEndTime = Long.MAX_VALUE;

			for(SFLParticle particle: particleList) {
				minEndTime = Math.min(minEndTime, particle.getEndTime());
			}
		}
		return minEndTime;
	}

	public long getMaxEndTime() {
		long maxEndTime = SystemClock.uptimeMillis();

		if(particleList != null && !particleList.isEmpty()) {
			maxEndTime = Long.MIN_VALUE;

			for(SFLParticle particle: particleList) {
				maxEndTime = Math.max(maxEndTime, particle.getEndTime());
			}
		}
		return maxEndTime;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if(getParent() == null) { // can't render if not attached
			return;
		}

		long currTime = SystemClock.uptimeMillis();

		// animate and draw all the particles on a single render call
		particlesToRemove.clear();

		if(listener != null) {
			listener.onUpdate();
		}

		for(SFLParticle particle: particleList) {
			// A particle not yet started is skipped but kept; only one past its end time is
			// removed, with onEndTimeReached called once.
			if(!particle.isAlive()) {
				if(currTime > particle.getEndTime()) {
					particlesToRemove.add(particle);
					particle.onEndTimeReached();
				}
				continue;
			}

			// Progress runs from 0 at start to 1 at end: start 1000, end 1500, now 1250 gives 0.5.
			float t = (float) (currTime - particle.getStartTime()) / (float) (particle.getEndTime() - particle.getStartTime());

			// allow particle to update itself before rendering
			particle.update(particle.getInterpolator().getInterpolation(t));

			// setup alpha for this particle
			paint.setAlpha(Shared.clamp(Math.round(255 * particle.getAlpha()), 0, 255));

			// note - reusing Rect objects to reduce allocations in onDraw()
			Bitmap bitmap = particle.getBitmap();
			if(bitmap != null) {
				srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
				dstRect.set(Math.round(particle.getX()), Math.round(particle.getY()), Math.round(particle.getX() + particle.getWidth()), Math.round(particle.getY() + particle.getHeight()));
				// The inset is half the lost size on each side, keeping the centre fixed: width
				// 100 at scale 0.5 insets 25 each side.
				dstRect.inset(Math.round((dstRect.width() - dstRect.width() * particle.getScaleX()) * 0.5f), Math.round((dstRect.height() - dstRect.height() * particle.getScaleY()) * 0.5f));
				canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
			}
		}

		// remove any particles that are done with their end time
		particleList.removeAll(particlesToRemove);

		if(particleList.isEmpty()) {
			// the view has no purpose once the particles are done animating, so post
			// its removal to happen after onDraw()
			if(removeSelfWhenAllParticlesDead && particlesToRemove.size() > 0) {
				Shared.post(new Runnable() {
					@Override
					public void run() {
						SFLPopupViewManager.instance().removePopupView(SFLParticleRendererView.this);
					}
				});
			}
		}
		else {
			// Asks for the next frame at once, so the animation keeps running for as long as any
			// particle remains, even one not yet started.
			invalidate(); // force another render
		}
	}
}
