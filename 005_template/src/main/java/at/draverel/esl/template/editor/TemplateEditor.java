/*
 * Starts the template editor on the Swing event thread. The static block sets up logging before
 * any other step runs. The constructor applies the system look and feel, loads fonts, and wires
 * model, controller and view in a fixed order: the controller gets the model, the view is built
 * from both, and the controller gets the view. The model is initialised only after that wiring is
 * complete, and the view is shown last.
 */
package at.draverel.esl.template.editor;

import at.draverel.esl.template.editor.controller.DesignTemplateController;
import at.draverel.esl.template.editor.model.DesignTemplateModel;
import at.draverel.esl.template.editor.view.DesignTemplateView;
import at.draverel.esl.template.editor.view.TemplateView;
import at.draverel.toolkit.InitializationException;
import at.draverel.toolkit.gui.GUIUtils;
import at.draverel.toolkit.log.ESLLogger;
import at.draverel.toolkit.text.ESLFontLoader;

import javax.swing.SwingUtilities;

public class TemplateEditor {
	
	static {
		ESLLogger.initLogger(true);
	}
	
	public static final String APPLICATION_NAME = "imagotag Template Editor";
	public static final String APPLICATION_TITLE = "Template Editor";

	/**
	 * Fails with InitializationException if any setup step fails, and then no window is shown; the
	 * args are accepted but not read.
	 */
	public TemplateEditor(final String[] args) throws InitializationException {
		GUIUtils.setSystemLookAndFeel();
		// The font loader is created only for the work its constructor does and is not kept.
		new ESLFontLoader();
		DesignTemplateModel templateModel = new DesignTemplateModel();
		DesignTemplateController templateController = new DesignTemplateController();
		templateController.setTemplateModel(templateModel);
		TemplateView templateView = new DesignTemplateView(templateController, templateModel);
		templateController.setTemplateView(templateView);
		templateModel.init();
		templateView.show();
	}

	public static void main(final String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				try {
					GUIUtils.setSystemLookAndFeel();
					// A failed start only prints the stack trace, so the application stays up
					// without an editor window.
					new TemplateEditor(args);
				} catch (InitializationException exc) {
					exc.printStackTrace();
				}
			}
		});
	}
}
