/*
 * Extends the camera screen with on-device face detection and draws a green rectangle over each
 * detected face. It hooks startCamera to register a face listener and to start detection once the
 * preview surface reports a change, and hooks stopCamera to stop detection before the camera is
 * released. The listener stores the latest faces in a field that a full-screen overlay view reads
 * when it redraws.
 */
package com.renratia.hairsalonmeplugin.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.hardware.Camera.Face;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

public class CameraActivityWithFaceDetection extends CameraActivity{

	
	
  
  private DrawingView drawingView;
  /**
   * Written by the face listener and read by DrawingView.onDraw; both run on the main thread here.
   */
  private Face[] detectedFaces;
  private int numFacesFound = 0;

  
  @Override
  public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // The overlay is added on top of the inflated layout and fills the whole window.
	    drawingView = new DrawingView(this);
        ViewGroup.LayoutParams layoutParamsDrawing
        = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        this.addContentView(drawingView, layoutParamsDrawing);
	 }
    
  
  @Override
  protected void startCamera() {
	  super.startCamera();
	  // A failed open in super.startCamera leaves camera null, so nothing below may touch it.
	  if (camera == null) {return;}
	  	  
	  numFacesFound = 0;
      Camera.Parameters cameraParams = camera.getParameters();      
      // Devices reporting a zero face limit get neither a listener nor detection started.
      if (cameraParams.getMaxNumDetectedFaces() > 0) {
    	  // The lambda's camera parameter shadows the field; only the faces array is used.
    	  camera.setFaceDetectionListener((faces,camera) -> {
    		  detectedFaces = faces;
    		  numFacesFound = faces.length;
    		          
    	      //Finally, we redraw the DrawingView
    	      drawingView.setHaveFace(numFacesFound > 0);         
    	      drawingView.invalidate(); 
      });
      }
      
      // Face detection starts only once the preview surface reports a change; a RuntimeException
      // there is logged and ignored so the preview keeps running.
      cameraPreview.setSurfaceCallBack(new SurfaceHolder.Callback() { 
          public void surfaceCreated(SurfaceHolder holder) {
          }            

          @Override
          public void surfaceDestroyed(SurfaceHolder holder) {            
          }            
          
          public void surfaceChanged(SurfaceHolder holder, int format,
                    int width, int height) {
	          Camera.Parameters cameraParams = camera.getParameters();
	          if (cameraParams.getMaxNumDetectedFaces()>0) {
	                try {
	                	camera.startFaceDetection();
	                } catch (RuntimeException e) { 
	                    e.printStackTrace();
	                }
	            }
          }

	  });
   }
  
  @Override
  protected void stopCamera() {
	    // Detection is stopped while the camera is still open, before super.stopCamera releases
	    // it.
	    if (camera != null) {
	     Camera.Parameters cameraParams = camera.getParameters();
		  if (camera != null && cameraParams.getMaxNumDetectedFaces()>0) {
		         try {
			         camera.stopFaceDetection();                    	
			      } catch ( Exception e) {
			         e.printStackTrace();
			      }
		    }
	    }
	    super.stopCamera();
  }
            
  @Override
  protected void onResume() {
      super.onResume();       
  }    
 

    
  //Class for the drawing View
  private class DrawingView extends View {
       
      boolean haveFace;
      Paint drawingPaint;
      Paint textPaint;
     
      public DrawingView(Context context) {
          super(context);      
          haveFace = false;
          drawingPaint = new Paint();
          drawingPaint.setColor(Color.GREEN);
          drawingPaint.setStyle(Paint.Style.STROKE);
          drawingPaint.setStrokeWidth(2);
          textPaint = new Paint();
          textPaint.setColor(Color.RED);
          textPaint.setStyle(Paint.Style.STROKE);
          textPaint.setStrokeWidth(2);
          textPaint.setTextSize(20);
      }       
     
    
      public void setHaveFace(boolean h) {
          haveFace = h;         
      }       
     
      /**
       * Maps driver coordinates to view pixels as (v + 1000) * size / 2000; e.g. left -500 in a
       * 1080-wide view gives 500*1080/2000 = 270. Multiplying before dividing keeps integer
       * precision.
       */
      @Override
      protected void onDraw(Canvas canvas) {  
          // haveFace is true only after the listener stored a non-empty array, so detectedFaces is
          // set whenever the loop runs.
          if (haveFace) {
              // Camera driver coordinates range from (-1000, -1000) to (1000,
              // 1000).
              // UI coordinates range from (0, 0) to (width, height).
              int vWidth = getWidth();
              int vHeight = getHeight();
              
              for (int i = 0; i < detectedFaces.length; i++) {
                  int x = detectedFaces[i].rect.left;
                  int y = detectedFaces[i].rect.top;
                  int right = detectedFaces[i].rect.right;
                  int bottom = detectedFaces[i].rect.bottom;
                  canvas.drawRect(
                  (x + 1000) * vWidth/2000, 
          		  (y + 1000) * vHeight/2000, 
          		  (right + 1000) * vWidth/2000, 
          		  (bottom + 1000) * vHeight/2000, 
          		  drawingPaint);

              }
          } else {
              canvas.drawColor(Color.TRANSPARENT);
          }         
      }      

  } //end DrawingView
   
}
