package at.draverel.esl.template;

import at.draverel.toolkit.image.ImageUtils;

import java.awt.Rectangle;

/**
 * A field of an image document with its place on the image. A field without y lies right below
 * the field before it.
 */
public class Field {

	private final TemplateTreeNode templateTreeNode;
	private final int posX;
	private final int posY;
	private final int width;
	private final int height;
	private final int rotation;

	public Field(TemplateTreeNode templateTreeNode, int posX, int posY, int width, int height, int rotation) {
		this.templateTreeNode = templateTreeNode;
		this.posX = posX;
		this.posY = posY;
		this.width = width;
		this.height = height;
		this.rotation = rotation;
	}

	public TemplateTreeNode getTemplateTreeNode() {
		return templateTreeNode;
	}

	public int getPosX() {
		return posX;
	}

	public int getPosY() {
		return posY;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getRotation() {
		return rotation;
	}

	/**
	 * The part of the image the field covers: the bounds of the rotated field, at x and y.
	 */
	public Rectangle getBounds() {
		return ImageUtils.rotateRectangle(new Rectangle(posX, posY, width, height), rotation);
	}
}
