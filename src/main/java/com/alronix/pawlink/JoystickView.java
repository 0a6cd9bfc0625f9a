/*
 * Draws a knob bitmap that follows the finger inside a circle around the view's centre and reports
 * where it is to a listener. onTouchEvent moves xPosition and yPosition, pulls them back onto the
 * circle when they go past joystickRadius, and invalidates the view so onDraw repaints; onDraw
 * also sets centerX and centerY, which the touch and angle code then reuse. A press starts a
 * thread that posts a report to the UI thread every loopInterval ms until release, cancel or reset
 * interrupts it. Each report calls getAngle, then getPower, then getDirection, and getDirection
 * reads the lastAngle and lastPower those two stored. Release snaps the knob back to centre, while
 * a quick double tap in the central box sends onJoyStickReset instead.
 */
package com.alronix.pawlink;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class JoystickView extends View implements Runnable {
	/**
	 * Codes returned by getDirection, 1 to 8 in 45-degree steps counterclockwise, starting with
	 * the knob pushed toward positive x; a knob at rest gives 0 instead.
	 */
	static public final int LEFT = 1;
	static public final int LEFT_FRONT = 2;
	static public final int FRONT = 3;
	static public final int FRONT_RIGHT = 4;
	static public final int RIGHT = 5;
	static public final int RIGHT_BOTTOM = 6;
	static public final int BOTTOM = 7;
	static public final int BOTTOM_LEFT = 8;

	/**
	 * Milliseconds between repeated reports while the knob is held; setOnJoystickMoveListener
	 * replaces it.
	 */
	static public final long DEFAULT_LOOP_INTERVAL = 100;


	/**
	 * Degrees per radian, used to turn Math.atan results into degrees.
	 */
	private final double RAD = 57.2957795;

	/**
	 * Repeat thread running this view's run(); each ACTION_DOWN creates a fresh one, because a
	 * finished Thread cannot be started again.
	 */
	private Thread thread = new Thread(this);
	private OnJoystickMoveListener onJoystickMoveListener;
	private long loopInterval = DEFAULT_LOOP_INTERVAL;

	private int xPosition = 0;
	private int yPosition = 0;
	/**
	 * Set in onDraw from the current size; touch handling and the angle, power and axis methods
	 * use the values from the last draw.
	 */
	private double centerX = 0;
	private double centerY = 0;

	/**
	 * Largest knob offset from centre in pixels, a quarter of the view's smaller side.
	 */
	private int joystickRadius = 0;
	/**
	 * getDirection reads this, and a knob straight below centre takes -180 or 180 from its sign.
	 */
	private int lastAngle = 0;
	private int lastPower = 0;

	private Bitmap[] bmpList = null;
	private boolean btnPressed = false;

	/**
	 * Width of the background drawable, used as both measured width and height.
	 */
	private int windowSize = 0;
	/**
	 * Double-tap state: whether the last press began in the central box, when it began, when the
	 * last quick tap ended, and how many quick taps came within 500 ms of each other.
	 */
	private boolean lastInCenter = false;
	private long lastDownTick = 0;
	private long lastClickTick = 0;
	private int clickCount = 0;

	public JoystickView(Context context) {
		super(context);
		initJoystickView();
	}

	public JoystickView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initJoystickView();
	}

	public JoystickView(Context context, AttributeSet attrs, int defaultStyle) {
		super(context, attrs, defaultStyle);
		initJoystickView();
	}

	protected void initJoystickView() {
		Bitmap bmp = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_joystick_bg);
		windowSize = bmp.getWidth();
	}

	/**
	 * Index 0 is drawn when enabled and idle, 1 while pressed, 2 when disabled.
	 */
	protected void loadBitmap(int w, int h) {
		bmpList = new Bitmap[3];
		bmpList[0] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
				getResources(), R.drawable.ic_joystick_0), w, h, true);
		bmpList[1] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
				getResources(), R.drawable.ic_joystick_1), w, h, true);
		bmpList[2] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
				getResources(), R.drawable.ic_joystick_2), w, h, true);
	}

	@Override
	protected void onFinishInflate() {

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		xPosition = getWidth() / 2;
		yPosition = getWidth() / 2;
		int d = Math.min(w, h);
		// For example, a 400 by 300 view gives d = 300, a knob image 150 pixels square and a
		// radius of 75.
		joystickRadius = (int) ((d / 2) * 0.50);

		loadBitmap(d / 2, d / 2);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores the parent's measure specs: the view is always a square as wide as the
		// background drawable.
		setMeasuredDimension(windowSize, windowSize);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		centerX = (getWidth()) / 2;
		centerY = (getHeight()) / 2;

		Bitmap bmp = null;

		if (isEnabled()) {
			if (btnPressed) {
				bmp = bmpList[1];
			} else {
				bmp = bmpList[0];
			}
		} else {
			bmp = bmpList[2];
		}

		if (bmp != null) {
			canvas.drawBitmap(bmp, xPosition - (bmp.getWidth() / 2), yPosition
					- (bmp.getHeight()) / 2, null);
		}
	}

	/**
	 * True when (x, y) lies in the box covering the middle half of each dimension; a 200 by 200
	 * view accepts x and y from 50 to 150.
	 */
	boolean isCenter(int x, int y) {
		int cx = getWidth() / 2;
		int cy = getHeight() / 2;
		int dx = getWidth() / 4;
		int dy = getHeight() / 4;

		return Math.abs(x - cx) <= dx && Math.abs(y - cy) <= dy;
	}

	void resetDoubleCheck() {
		lastClickTick = 0;
		lastDownTick = 0;
		clickCount = 0;
		lastInCenter = false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A point beyond joystickRadius is pulled back onto the circle in the same direction, so a
		// touch 200 pixels right of centre with radius 100 ends 100 pixels right.
		xPosition = (int) event.getX();
		yPosition = (int) event.getY();
		double abs = Math.sqrt((xPosition - centerX) * (xPosition - centerX)
				+ (yPosition - centerY) * (yPosition - centerY));
		if (abs > joystickRadius) {
			xPosition = (int) ((xPosition - centerX) * joystickRadius / abs + centerX);
			yPosition = (int) ((yPosition - centerY) * joystickRadius / abs + centerY);
		}

		if (event.getAction() == MotionEvent.ACTION_UP) {
			btnPressed = false;

			// A tap counts only if the press and the release were both in the central box and the
			// press lasted at most 200 ms; a tap ending within 500 ms of the last one adds to
			// clickCount, otherwise counting restarts at 1.
			if (lastInCenter && isCenter((int) event.getX(), (int) event.getY())) {
				long nowtime = System.currentTimeMillis();

				if (nowtime - lastDownTick <= 200) {
					if (nowtime - lastClickTick <= 500)
						clickCount++;
					else
						clickCount = 1;

					lastClickTick = System.currentTimeMillis();

					// On the second quick tap the knob is centred, the repeat thread stops and
					// onJoyStickReset is sent; returning here skips the release report below.
					if (clickCount == 2) {
						xPosition = (int) centerX;
						yPosition = (int) centerY;
						thread.interrupt();
						invalidate();
						if (onJoystickMoveListener != null)
							onJoystickMoveListener.onJoyStickReset();
						resetDoubleCheck();
						return true;
					}
				} else {
					resetDoubleCheck();
				}
			} else {
				resetDoubleCheck();
			}
		} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
			btnPressed = true;
			lastDownTick = System.currentTimeMillis();
			lastInCenter = isCenter((int) event.getX(), (int) event.getY());
		}

		invalidate();

		// On release, or a cancelled gesture, the knob snaps to centre and the repeat thread
		// stops. A final report goes out with power 0.
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			btnPressed = false;
			xPosition = (int) centerX;
			yPosition = (int) centerY;
			thread.interrupt();
			if (onJoystickMoveListener != null) {
				onJoystickMoveListener.onValueChanged(getAngle(), getPower(),
						getDirection());
				onJoystickMoveListener.onJoyStickMove(getDirX(), getDirY());
			}
		}

		// Each press interrupts any running repeat thread, starts a new one, and sends one report
		// at once instead of waiting loopInterval. Without a listener no thread starts.
		if (onJoystickMoveListener != null
				&& event.getAction() == MotionEvent.ACTION_DOWN) {
			if (thread != null && thread.isAlive()) {
				thread.interrupt();
			}
			thread = new Thread(this);
			thread.start();
			if (onJoystickMoveListener != null) {
				onJoystickMoveListener.onValueChanged(getAngle(), getPower(),
						getDirection());
				onJoystickMoveListener.onJoyStickMove(getDirX(), getDirY());
			}
		}

		return true;
	}

	/**
	 * Degrees clockwise from straight up on screen, from -180 to 180 and negative on the left
	 * half, since screen y grows downward. For example, up-right at 45 degrees gives atan(-1) =
	 * -45, plus 90 = 45; down-left gives -45 - 90 = -135. Straight down has no side, so it keeps
	 * the sign of the previous angle.
	 */
	private int getAngle() {
		int angle;
		if (xPosition > centerX) {
			if (yPosition < centerY) {
				angle = (int) (Math.atan((yPosition - centerY)
						/ (xPosition - centerX))
						* RAD + 90);
				lastAngle = angle;
			} else if (yPosition > centerY) {
				angle = (int) (Math.atan((yPosition - centerY)
						/ (xPosition - centerX))
						* RAD) + 90;
				lastAngle = angle;
			} else {
				angle = 90;
				lastAngle = angle;
			}
		} else if (xPosition < centerX) {
			if (yPosition < centerY) {
				angle = (int) (Math.atan((yPosition - centerY)
						/ (xPosition - centerX))
						* RAD - 90);
				lastAngle = angle;
			} else if (yPosition > centerY) {
				angle = (int) (Math.atan((yPosition - centerY)
						/ (xPosition - centerX))
						* RAD) - 90;
				lastAngle = angle;
			} else {
				angle = -90;
				lastAngle = angle;
			}
		} else {
			if (yPosition <= centerY) {
				angle = 0;
				lastAngle = angle;
			} else {
				if (lastAngle < 0) {
					angle = -180;
					lastAngle = angle;
				} else {
					angle = 180;
					lastAngle = angle;
				}
			}
		}

		return angle;
	}

	/**
	 * Knob offset as a fraction of joystickRadius, so -1 to 1 per axis after the clamp in
	 * onTouchEvent; y is positive downward, as on screen.
	 */
	private double getDirX() {
		return (xPosition - centerX) / joystickRadius;
	}

	private double getDirY() {
		return (yPosition - centerY) / joystickRadius;
	}

	private int getPower() {
		// 0 at centre and 100 at the rim. For example, a distance of 25 with radius 50 gives 50.
		// Kept in lastPower, which getDirection reads.
		return lastPower = (int) (100 * Math.sqrt((xPosition - centerX)
				* (xPosition - centerX) + (yPosition - centerY)
				* (yPosition - centerY)) / joystickRadius);
	}

	/**
	 * Turns lastAngle into tmp, an angle counterclockwise from positive x, and then into 45-degree
	 * sectors centred on each code. For example, straight up: lastAngle 0 gives tmp 90, and (90 +
	 * 22) / 45 + 1 = 3. A tmp of 338 or more gives 9, which wraps to 1.
	 */
	private int getDirection() {
		int a = 0;

		if (lastPower == 0 && lastAngle == 0) {
			a = 0;
		} else {
			int tmp = 0;
			if (lastAngle <= 0) {
				tmp = (lastAngle) * -1 + 90;
			} else if (lastAngle > 0) {
				if (lastAngle <= 90) {
					tmp = 90 - (lastAngle);
				} else {
					tmp = 360 - (lastAngle - 90);
				}
			}
			a = ((tmp + 22) / 45) + 1;

			if (a > 8) {
				a = 1;
			}

		}
		return a;
	}

	/**
	 * repeatInterval is used from the thread's next sleep on; every listener call runs on the UI
	 * thread.
	 */
	public void setOnJoystickMoveListener(OnJoystickMoveListener listener, long repeatInterval) {
		this.onJoystickMoveListener = listener;
		this.loopInterval = repeatInterval;
	}

	/**
	 * Thread.interrupted clears the flag, and an interrupt during sleep breaks the loop, so one
	 * interrupt from onTouchEvent ends it at either point.
	 */
	public void run() {
		while (!Thread.interrupted()) {
			post(new Runnable() {
				public void run() {
					if (onJoystickMoveListener != null) {
						// Java evaluates these arguments left to right, so getDirection sees the
						// lastAngle and lastPower just set; the calls in onTouchEvent depend on
						// the same order.
						onJoystickMoveListener.onValueChanged(getAngle(),
								getPower(), getDirection());
						onJoystickMoveListener
								.onJoyStickMove(getDirX(), getDirY());
					}
				}
			});
			try {
				Thread.sleep(loopInterval);
			} catch (InterruptedException e) {
				break;
			}
		}
	}

	/**
	 * onValueChanged gets the angle, a power from 0 to 100 and a direction code; onJoyStickMove
	 * gets the axis fractions.
	 */
	public static interface OnJoystickMoveListener {
		public void onValueChanged(int angle, int power, int direction);
		public void onJoyStickMove(double dirx, double diry);
		public void onJoyStickReset();
	}
}
