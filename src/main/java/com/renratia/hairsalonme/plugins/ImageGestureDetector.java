/*
 * Turns raw touch events into a transform matrix for dragging an image with one finger or moving,
 * scaling and rotating it with two. onTouchEvent keeps the active pointer IDs in arrival order.
 * startOneTouch and startTwoTouches reset the reference points oP1/oP2 from the current event.
 * Each move maps the previous positions to the new ones, advances the reference points and
 * notifies the listener. When the last finger lifts, the listener is told the gesture finished,
 * and getFinalGesturePivot reports either the single finger's point or the two fingers' midpoint.
 * A third finger, or a pointer lookup that throws, marks the sequence invalid until the next
 * ACTION_DOWN.
 */
package com.renratia.hairsalonme.plugins;

import android.graphics.Matrix;
import android.graphics.Point;
import android.util.Log;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

public class ImageGestureDetector {

	public interface OnImageGestureListener {
		public void OnGestureUpdate(ImageGestureDetector gestureDetector);
		public void OnGestureFinished(ImageGestureDetector gestureDetector);
	}
	
	/**
	 * Window after a lift that leaves one finger: if the final ACTION_UP comes within it, the
	 * gesture counts as two-finger. For example, a lift at t=1000 and a final up at t=1300 gives
	 * 1300 < 1500, so the midpoint pivot is used.
	 */
	final long TOUCH_UP_WAIT_TIME=500; //ms
	
	private OnImageGestureListener mListener;
	private Matrix matrix;
	private List<Integer> ptrIDs;
	boolean invalidTouches;
	
	Point oP1;
	Point oP2;
	Point nP1;
	Point nP2;
	private Point mFinalGesturePivot1;
	private Point mFinalGesturePivot2;
	private boolean gestureFinishedWithOneFinger = true;
	long lastActionUP = 0;
	
	/**
	 * Null until the first move event; afterwards it holds only the change since the previous
	 * move, not the total transform.
	 */
	public Matrix getTransformMat() {
		return matrix;
	}
	
	public ImageGestureDetector(OnImageGestureListener listener) {
		mListener = listener;
		ptrIDs = new ArrayList<Integer>();
		invalidTouches=false;
	}
	
	/**
	 * In the one-finger case the returned Point is the live oP1 object, so later moves change it
	 * until startOneTouch replaces oP1.
	 */
	public Point getFinalGesturePivot() {
		if (gestureFinishedWithOneFinger ) {
			return mFinalGesturePivot1;
		} else {
			return mFinalGesturePivot2;
		}
	}
	
	public boolean onTouchEvent(MotionEvent e) {
		synchronized (this) {
			
			boolean errorOccurred = false;
			// For ACTION_MOVE the action index is 0, so ptrID is the event's first pointer.
			int ptrID = e.getPointerId(e.getActionIndex());
			switch (e.getActionMasked()) {
	
			case MotionEvent.ACTION_DOWN: {
				ptrIDs.add(ptrID);
				// A fresh ACTION_DOWN is the only place the invalid state is cleared.
				invalidTouches=false;
				startOneTouch(e);
				
				Log.d("ACTION_POINTER_UP" , "ACTION_DOWN " +ptrIDs.size() ); 
				break;
			}
	
			case MotionEvent.ACTION_POINTER_DOWN: {

				Log.d("ACTION_POINTER_UP" , "ACTION_POINTER_DOWN "+ptrIDs.size()); 
				if (invalidTouches) { return true; }
				
				ptrIDs.add(ptrID);
				// A third finger does not start tracking; it zeroes the second-finger points, and
				// the next move sees three IDs and invalidates the sequence.
				if (ptrIDs.size()==2) {
					startTwoTouches(e);
				} else {
					endTwoTouches();
				}
				break;
			}
	
			case MotionEvent.ACTION_POINTER_UP: {
				Log.d("ACTION_POINTER_UP" , "ACTION_POINTER_UP" + ptrIDs.size());

				if (invalidTouches) { return true; }
				try {
					// Integer.valueOf selects remove(Object), so the ID is removed by value rather
					// than taken as a list index.
					ptrIDs.remove(Integer.valueOf(ptrID));
				} catch (Exception ex) {
					invalidTouches = true;
				}
				
				if (invalidTouches) { return true; }
				// Tracking restarts from the remaining fingers' current positions so the next move
				// does not jump. The timestamp starts the TOUCH_UP_WAIT_TIME window.
				if (ptrIDs.size() == 1) {
					startOneTouch(e);
					lastActionUP = System.currentTimeMillis();
				} else if (ptrIDs.size() == 2) {
					startTwoTouches(e);
				}
				
				break;
			}
	
			// A cancelled gesture (e.g. a parent took the touches) ends as if the last finger lifted.
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP: {
				Log.d("ACTION_POINTER_UP" , "ACTION_UP " + ptrIDs.size());
				
				
				ptrIDs.clear();
				long curTime = System.currentTimeMillis();
				
				// A finger lifted just before the last one means the gesture ended as a two-finger gesture
				if (curTime < (lastActionUP + TOUCH_UP_WAIT_TIME)) {
					gestureFinishedWithOneFinger = false;
				} else {
					gestureFinishedWithOneFinger = true;
				}
				mListener.OnGestureFinished(this);				
				break;
			}
	
			case MotionEvent.ACTION_MOVE: {
				
				if (invalidTouches) { return true; }
				
				if (ptrIDs.size () == 2) {
					Log.d("ACTION_POINTER_UP" , "ACTION_Move " + ptrIDs.size());
					
					// nP2 takes the first tracked pointer and nP1 the second, matching
					// startTwoTouches so the old and new pairs correspond.
					int ptrID1 = ptrIDs.get(0);
					int ptrID2 = ptrIDs.get(1);
					try {
						nP2.set((int) e.getX( e.findPointerIndex( ptrID1 ) ), (int) e.getY( e.findPointerIndex( ptrID1 ) ));
						nP1.set((int) e.getX( e.findPointerIndex( ptrID2 ) ), (int) e.getY( e.findPointerIndex( ptrID2 ) ));
					} catch (Exception ex) {
						errorOccurred = true;
						invalidTouches = true;
					}
					if (!errorOccurred) {
						calculateTransformMatrix(new Point[]{oP1,oP2} , new Point[]{nP1,nP2});
						oP1.set(nP1.x,nP1.y);
						oP2.set(nP2.x,nP2.y);
						// Midpoint of the two fingers, for example (100,100) and (300,200) give
						// (200,150).
						mFinalGesturePivot2=new Point((oP1.x+oP2.x)/2, (oP1.y+oP2.y)/2);
						if (mListener != null) 	{
							mListener.OnGestureUpdate(this);
						}
					
					}
				} else if (ptrIDs.size () == 1) {
					Log.d("ACTION_POINTER_UP" , "ACTION_Move " + ptrIDs.size());
					nP1.set((int) e.getX( e.findPointerIndex( ptrID ) ), (int) e.getY( e.findPointerIndex( ptrID ) ));
					calculateTransformMatrix(new Point[]{oP1} , new Point[]{nP1});
					oP1.set(nP1.x,nP1.y);
					mFinalGesturePivot1=oP1;
					if (mListener != null) 	{
						mListener.OnGestureUpdate(this);
					}
				} else {
					Log.d("ACTION_POINTER_UP" , "ACTION_Move " + ptrIDs.size());
					invalidTouches = true;
					ptrIDs.clear();
					gestureFinishedWithOneFinger=false;
					mListener.OnGestureFinished(this);
				}
	
				break;
			}
			}

		}
		return true;
	}
	
	private void calculateTransformMatrix(Point[] oldP, Point[] newP) {
		// A new matrix each call makes the result a per-step delta.
		matrix = new Matrix();
		String s = "";
		for (int i=0; i<oldP.length; i++ ) {
			s+= " ["+i+"] oldP:("+oldP[i].x+","+oldP[i].y+") newP:("+newP[i].x+","+newP[i].y+")";
		}
		Log.d("DEBUG" , "MAT -"+s);
		
		float[] oldPf = new float[ oldP.length*2];
		float[] newPf = new float[ oldP.length*2];
		for (int i=0; i<oldP.length; i++ ) {
			oldPf[2*i] = oldP[i].x;
			oldPf[2*i +1] = oldP[i].y;
			newPf[2*i] = newP[i].x;
			newPf[2*i +1] = newP[i].y;
			
		} 

		// With one point pair this is a pure translation, for example (100,200) to (110,195) gives
		// a shift of (10,-5). With two pairs it also scales and rotates, for example (0,0),(100,0)
		// to (0,0),(200,0) scales by 2.
		matrix.setPolyToPoly(oldPf, 0, newPf, 0, oldP.length);
		float[] val = new float[9];
		matrix.getValues(val);
		s="Transform Matrix = [";
		for (int i=0; i<9;i++) {
			s+=val[i]+",";
		}
		Log.d("DEBUG" , "MAT -"+s);
	}
	
	/**
	 * Needs at least one tracked ID. It replaces all four points with new objects, so Points
	 * handed out earlier keep their old values. The second point is zeroed.
	 */
	private void startOneTouch(MotionEvent e) {
		Log.d("DEBUG" , "MAT - startOneTouch");
		int ptrID = ptrIDs.get(0);
		oP1 = new Point();
		oP1.x=(int) e.getX( e.findPointerIndex( ptrID ) );
		oP1.y=(int) e.getY( e.findPointerIndex( ptrID ) );
		oP2 = new Point();
		oP2.set(0,0);
		nP1 = new Point();
		nP2 = new Point();
		
		mFinalGesturePivot1=oP1;
	}
	
	/**
	 * Relies on oP1 and oP2 already existing from startOneTouch. If a pointer lookup throws, the
	 * reference points and pivot are left unchanged.
	 */
	private void startTwoTouches(MotionEvent e) {
		Log.d("DEBUG" , "MAT - startTwoTouches");
		boolean errorOccurred = false;
		int ptrID1 = ptrIDs.get(0);
		int ptrID2 = ptrIDs.get(1);
		nP2 = new Point();
		nP1 = new Point();
		
		try {
			nP2.x=(int) e.getX( e.findPointerIndex( ptrID1 ) );
			nP2.y=(int) e.getY( e.findPointerIndex( ptrID1 ) );
			nP1.x=(int) e.getX( e.findPointerIndex( ptrID2 ) );
			nP1.y=(int) e.getY( e.findPointerIndex( ptrID2 ) );
		} catch (Exception ex) {
			errorOccurred=true;
		}
		
		if (!errorOccurred) {
			oP1.set(nP1.x,nP1.y);
			oP2.set(nP2.x,nP2.y);
			mFinalGesturePivot2=new Point((oP1.x+oP2.x)/2, (oP1.y+oP2.y)/2);
		}
	}
	
	/**
	 * Drops back to a single reference point and makes the one-finger pivot current again.
	 */
	private void endTwoTouches() {
		Log.d("DEBUG" , "MAT - endTwoTouches");
		oP2.set(0,0);
		nP2.set(0,0);
		mFinalGesturePivot1=oP1;

	}
}
