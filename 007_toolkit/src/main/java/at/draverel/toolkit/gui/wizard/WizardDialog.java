package at.draverel.toolkit.gui.wizard;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Modal dialog that steps through the model's panels in a CardLayout and passes one shared data
 * map between them.
 */
public class WizardDialog extends JDialog  implements ValidationListener {
	
	private JButton previousButton;
	private JButton nextButton;
	private JButton cancelButton;
	private CardLayout cardLayout;
	private JPanel mainPanel;
	/**
	 * Results of proceed() and onPrevious() are merged in here, so a later key replaces an earlier
	 * one with the same name.
	 */
	private Map<String, Object> data = new HashMap<String, Object>();
	private final WizardModel model;
	
	public WizardDialog(Frame parent, String title, WizardModel model) {
		super(parent);
		this.model = model;
		
		setModal(true);
		setTitle(title);
		setResizable(false);
		setLayout(new BorderLayout());
		JPanel buttons = new JPanel(new FlowLayout());
		previousButton = new JButton("Previous");
		previousButton.setEnabled(false);
		previousButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				onPreviousButton();
			}
		});
		buttons.add(previousButton);
		nextButton = new JButton("Next");
		nextButton.setEnabled(false);
		nextButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onNextButton();
			}

		});
		buttons.add(nextButton);
		cancelButton = new JButton("Cancel");
		cancelButton.setEnabled(false);
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {						
				onCancelButton();
			}
		});
		buttons.add(cancelButton);
		
		add(buttons, BorderLayout.SOUTH);
		mainPanel = new JPanel();
		cardLayout = new CardLayout();
		mainPanel.setLayout(cardLayout);
		// Cards are looked up by getIdentifier(), so each panel needs its own identifier for
		// show() to find it.
		for (WizardPanel current: model.getPanels()) {
			mainPanel.add(current.getPanel(), current.getIdentifier());
		}
		
		add(mainPanel, BorderLayout.CENTER);
	
		// The model starts at index -1, so this first call skips the panel checks and shows the
		// first panel; with no panels it hides the dialog at once.
		changeToNextWizard();
		registerEscapeKeyAction();
		getRootPane().setDefaultButton(nextButton);
		setPreferredSize(new Dimension(600, 600));
		pack();
		setLocationRelativeTo(parent);
		// The dialog is modal, so this blocks until Cancel or Finish hides it; the constructor
		// returns only then.
		if (model.hasCurrentPanel()) {
			setVisible(true);
		}
	

	
	}

	

	private void changeToNextWizard() {
		onNextButton();
		
	}
	

	

	/**
	 * 
	 * Call this method when the cancel button was clicked. Also calls the WizardPanel's Method onCancel().
	 *
	 */
	protected void onCancelButton() {
		if(model.hasCurrentPanel()) {
			model.getCurrentPanel().onCancel();
		}
		this.setVisible(false);
	}
	
	/**
	 * 
	 * Call this method when the proceed button was clicked and the next Wizard is going to be shown. It also calls the WizardPanels' Methods proceed() and wizardWillBeShown(). 
	 *
	 */
	protected void onNextButton() {
		// A refusing panel keeps the wizard where it is, with no further feedback here.
		if(model.hasCurrentPanel()) {
			boolean allowProceed = model.getCurrentPanel().canProceed();
			if(!allowProceed) {
				return;
			}
		}
		if(model.hasCurrentPanel()) {
			Map<String,Object> result = model.getCurrentPanel().proceed(data);
			// A null result counts as a failed step: the proceed button is disabled and the
			// current panel stays shown.
			if(result == null) {
				this.validated(false);
				return;
			}
			data.putAll(result);
		
		}
		if(model.hasNextWizard()) {			
			// getNextPanel advances the model, so getCurrentPanel below refers to the newly shown
			// panel.
			cardLayout.show(mainPanel, model.getNextPanel().getIdentifier());		
			updateButtons(true, model.getCurrentPanel().canProceed(), model.hasPreviousWizard() && model.getCurrentPanel().canPrevious());
			model.getCurrentPanel().wizardWillBeShown(data, this, this);
			// On the last panel the button reads "Finish"; pressing it then hides the dialog.
			changeProceedButtonText(model.hasNextWizard() ? "Next" : "Finish");
		} else {
			finishWizard();
		}
	}
	
	/**
	 * 
	 * Set the view invisible.
	 *
	 */
	private void finishWizard() {
		setVisible(false);
	}



	/**
	 * 
	 * Call this method when the previous button was clicked. Also calles WizardPanel's Method onPrevious()
	 *
	 */
	protected void onPreviousButton() {
		if(model.hasPreviousWizard() && model.getCurrentPanel().canPrevious()) {		
			// onPrevious must not return null, since putAll would throw; merging can overwrite
			// keys but never removes them.
			data.putAll(model.getCurrentPanel().onPrevious(data));
			cardLayout.show(mainPanel, model.getPreviousPanel().getIdentifier());
			updateButtons(true, model.getCurrentPanel().canProceed(), model.hasPreviousWizard() && model.getCurrentPanel().canPrevious());
			model.getCurrentPanel().wizardWillBeShown(data, this, this);
			changeProceedButtonText( model.hasNextWizard() ? "Next" : "Finish");
		}
	}

	/**
	 * 
	 * Call this method if you want to change text of the proceed button.
	 * 
	 * @param newText The new label of the proceed button.
	 *
	 */
	public void changeProceedButtonText(final String newText) {
		// Queued on the event thread, so the text changes after the current event is handled, not
		// immediately.
		SwingUtilities.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				nextButton.setText(newText);			
			}
		});
	}

	/**
	 * 
	 * Call this method if you want to enable / disable the buttons.
	 * 
	 * @param cancel Enable / disable the cancel button.
	 * @param proceed  Enable / disable the proceed button.
	 * @param previous  Enable / disable the previous button.
	 *
	 */
	public void updateButtons(final boolean cancel, final boolean proceed, final boolean previous) {
		// Queued like the label change, so button states may lag behind the call.
		SwingUtilities.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				cancelButton.setEnabled(cancel);
				nextButton.setEnabled(proceed);
				previousButton.setEnabled(previous);
			}
		});
	}
	
	
	
	/**
	 * 
	 * Returns the data map which is used to pass information between the wizard panels.
	 * 
	 * @return Map which contains the commonly data
	 *
	 */
	public Map<String, Object> getData() {
		return data;
	}
	
	

	
	
	@Override
	public void validated(final boolean proceedAllowed) {
		// Only the proceed button is changed; Cancel and Previous keep their state.
		SwingUtilities.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				nextButton.setEnabled(proceedAllowed);			
			}
		});
	}
	
	private void registerEscapeKeyAction() {
		// Escape anywhere in the window acts like the Cancel button.
		getRootPane().registerKeyboardAction(
			    new ActionListener() {
			        @Override
					public void actionPerformed(ActionEvent e) {
			            onCancelButton();
			        }
			    }, 
			    KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), 
			    JComponent.WHEN_IN_FOCUSED_WINDOW
			);
	}
	

	/**
	 * 
	 * Method to automatically hit the proceed button.
	 *
	 */
	public void forceProceed() {
		onNextButton();
	}
	
	/**
	 * 
	 * Method to restart the wizard dialog.
	 *
	 */
	public void restartDialog() {
		// Rewinds to before the first panel and shows it again; the data map is not cleared, so
		// earlier results remain.
		model.reset();
		changeToNextWizard();
	
	}

	public void forcePrevious() {
		onPreviousButton();
	}
	
	

	
}
