/*
 * Wraps a rendering exception element and adds the record being rendered when it occurred.
 */
package at.draverel.esl.template.editor.common;

import at.draverel.esl.template.editor.model.XMLRecordInterface;
import at.draverel.toolkit.RenderingExceptionElement;

public class RecordRenderingExceptionElement extends RenderingExceptionElement {
	
	private final XMLRecordInterface record;

	public RecordRenderingExceptionElement(RenderingExceptionElement nestedElement, XMLRecordInterface record) {
		// Copies only the element and field id from the nested element.
		super(nestedElement.getElement(), nestedElement.getFieldId());
		this.record = record;
	}
	
	public XMLRecordInterface getRecord() {
		return record;
	}
}
