/*
 * Paints an image scaled by a zoom factor over a light gray background, and steps the zoom up or
 * down by a fixed percentage.
 */
package at.draverel.esl.template.editor.view;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;

import javax.swing.JPanel;

public class ImagePreviewView extends JPanel {
	
	private double zoom = 1.0;
	/**
	 * Step size as a fraction, so 25 percent is stored as 0.25.
	 */
	private double zoomPercentage;
	private Image image;
	
	public ImagePreviewView(final Image image, final double zoomPercentage) {
		this.image = image;
		this.zoomPercentage = zoomPercentage / 100.0;
	}
	
	@Override
	public void paintComponent(Graphics grp) {
	    Graphics2D graphics = (Graphics2D) grp;
	    graphics.setColor(Color.LIGHT_GRAY);
	    graphics.fillRect(0, 0, getWidth(), getHeight());

	    graphics.scale(this.zoom, this.zoom);

	    graphics.drawImage(this.image, 0, 0, this);
	}
	
	
	@Override
	public Dimension getPreferredSize() { 
	    // This equals the image size times zoom, so a 200-pixel-wide image at zoom 1.5 prefers a
	    // width of 300.
	    return new Dimension(
	        (int)(this.image.getWidth(this) + this.image.getWidth(this) * (this.zoom-1)), 
	        (int)(this.image.getHeight(this) + this.image.getHeight(this) * (this.zoom-1)));
	}
	
	public void setZoomPercentage(final int zoomPercentage) {
		this.zoomPercentage = zoomPercentage / 100.0;
	}
	
	public void originalSize(){
	    this.zoom = 1;
	}
	
	public void zoomIn(){
	    this.zoom += this.zoomPercentage;
	}
	
	public void zoomOut(){
	    this.zoom -= this.zoomPercentage;
	    // With a 0.25 step, zoom goes 1.0, 0.75, 0.5, 0.25, and the next step to 0.0 is undone
	    // back to 0.25. With a step above 1.0, zoom resets to 1.0 instead.
	    if(this.zoom < this.zoomPercentage) {
	    	if (this.zoomPercentage > 1.0) {
	    		this.zoom = 1.0;
	    	} else {
	    		zoomIn();
	    	}
	    }
	}
	
	public double getZoomedTo() {
		return this.zoom * 100.0;
	}

	public void setImage(Image image) {
		this.image = image;
		repaint();
		
	}
	
	public Image getImage() {
		return this.image;
	}

}
