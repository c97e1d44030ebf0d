// ******************************************************
// Toolbar checkbox group - can belong to either a
// single checkbox, or many
// ******************************************************
public class ToolbarCheckboxGroup {
	/**
	 * The one checkbox currently on, or null when nothing is selected.
	 */
	ToolbarCheckbox selectedToolbarCheckbox;
	/**
	 * When false, requests to clear the selection are ignored.
	 */
	boolean allow_no_selection = true;
	
	public ToolbarCheckboxGroup() {
		allow_no_selection = true;
	}
	public ToolbarCheckboxGroup(boolean allow_no_selection, ToolbarCheckbox selected_checkbox) {
		this.allow_no_selection = allow_no_selection;
		if (selected_checkbox!=null) {
			// The group field must point here first, or setSelectedToolbarCheckbox would reject
			// the checkbox.
			selected_checkbox.group=this;
			setSelectedToolbarCheckbox(selected_checkbox);
		}
	}
	public ToolbarCheckbox getSelectedToolbarCheckbox() {
		return selectedToolbarCheckbox;
	}
	public void setSelectedToolbarCheckbox(ToolbarCheckbox tcb) {
		if (tcb==null) {
			if (!allow_no_selection) {
				return;
			}
		}
		else {
			if (tcb.group!=this) {
				// A checkbox whose group field points to another group, or to none, is ignored.
				return;
			}
		}
		ToolbarCheckbox old = selectedToolbarCheckbox;
		selectedToolbarCheckbox = tcb;
		// The previous selection is switched off without firing its action.
		if (old!=null && old!=tcb) {
			old.setStateInternal(false);
		}
		// The state check keeps a checkbox that is already on from firing its action again.
		if (tcb!=null && old!=tcb && tcb.getState()==false) {
			tcb.setStateInternal(true);
		}
	}
}
