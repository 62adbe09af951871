package at.draverel.toolkit.gui.wizard;

import java.util.Map;

import javax.swing.JPanel;

/**
 * One step of the wizard. The dialog asks canProceed before proceed; a null from proceed keeps
 * this panel shown and disables Next, otherwise its map is merged into the shared data. onPrevious
 * must return a non-null map. wizardWillBeShown runs after the card is shown and the buttons
 * updated, with the dialog passed as both listener and wizard.
 */
public interface WizardPanel {
	
	/**
	 * Identifier of the panel to match the storage of the JPanels.
	 * 
	 * @return Unqiue identifier of the panel
	 *
	 */
	public String getIdentifier();
	
	/**
	 * JPanel to be displayed.
	 * 
	 * @return The JPanel
	 *
	 */
	public JPanel getPanel();
			
	/**
	 * For Example: If the user have not ticked some Input fields. True is returned if the user can proceed to the next wizard panel.
	 * 
	 * @return True if the user is allowed to proceed to the next wizard panel.
	 *
	 */
	public boolean canProceed();	
	
	/**
	 * 
	 * Get called instantly if the wizard panel is about to be seen!
	 * 
	 * @param data Additional data Map.
	 * @param listener ValidationListener
	 * @param wizard WizardDialog
	 *
	 */
	public void wizardWillBeShown(Map<String, Object> data, ValidationListener listener, WizardDialog wizard);

	/**
	 * 
	 * Proceed to the next wizard panel. You can also return additional data to be saved in the global WizardDialog Data Map. 
	 * 
	 * @param data Additional data Map
	 * @return The additional data of this WizardPanel to be saved to the global WizardDialog Data
	 *
	 */
	public Map<String, Object> proceed(Map<String, Object> data);
	/**
	 * 
	 * Method get called if the user has clicked the cancel button.
	 *
	 */
	public void onCancel();
	/**
	 * 
	 * Method get called if the user go to the previous wizard panel. You could for example happen to remove additional data from Data Map.
	 *  
	 * @param data Additional data Map
	 * @return The new Data of the Map
	 *
	 */
	public Map<String, Object> onPrevious(Map<String, Object> data);
	/**
	 * 
	 * Method to determine if the user can go to the previous panel.
	 * 
	 * @return True if the user is allowed to go to a previous wizard panel.
	 *
	 */
	public boolean canPrevious();

}
