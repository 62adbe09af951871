package at.draverel.toolkit.gui.wizard;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 *         This class is just the model of the wizard. It shouldn't be used for anything else except the wizard.
 *  
 */
public class WizardModel {

	private List<WizardPanel> wizards = new ArrayList<WizardPanel>();
	/**
	 * -1 means no panel is shown yet; otherwise the position of the current panel in wizards.
	 */
	private int index = -1;
	
	/**
	 * Add WizardPanel to the WizardModel. Please regard that you have to be added in the correct workflow order!
	 * 
	 * @param wizard WizardPanel to add to list.
	 *
	 */
	public void addWizard(WizardPanel wizard) {
		wizards.add(wizard);		
	}
	
	public WizardPanel getNextPanel() {
		if(hasNextWizard()){
			// Moves forward by one; at the last panel it returns null without moving.
			index++;
			return wizards.get(index);
		}
		return null;
	}

	public boolean hasNextWizard() {
		// With an empty list -1 < -1 is false, so there is never a next panel.
		return index < wizards.size() - 1;
	}
	
	public boolean hasPreviousWizard() {
		// True only from the second panel on.
		return index > 0;
	}
	
	public WizardPanel getPreviousPanel() {
		if(hasPreviousWizard()) {
			index--;
			return wizards.get(index);
		}
		return null;					
	}

	public boolean hasCurrentPanel() {
		return index >= 0;		
	}
	
	public WizardPanel getCurrentPanel() {
		// Throws IndexOutOfBoundsException while index is -1, so check hasCurrentPanel first.
		return wizards.get(index);
	}

	public List<WizardPanel> getPanels() {
		return wizards;
	}


	public void reset() {
		index = -1;		
	}
	
	
	
}
