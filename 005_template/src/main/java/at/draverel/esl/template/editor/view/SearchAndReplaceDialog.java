/*
 * Runs a non-modal Find/Replace dialog over the text area that the template view currently shows,
 * using the RSyntaxTextArea SearchEngine. The constructor builds the whole Swing layout once, and
 * later calls only show or hide it. Every edit in the two combo editors and every toggle of a
 * radio button or check box goes through InputChangedListener to inputChanged. That method turns
 * the three action buttons on only while the search text is non-empty, and turns whole word off
 * while regular expressions is checked. Each action handler reads the live editor text, adds new
 * strings to the combo histories, and builds a fresh SearchContext from the current option states.
 * Find and single Replace wrap around once before reporting that nothing was found.
 */
package at.draverel.esl.template.editor.view;

import at.draverel.toolkit.gui.SpringUtilities;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpringLayout;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import org.fife.ui.rtextarea.RTextArea;
import org.fife.ui.rtextarea.SearchContext;
import org.fife.ui.rtextarea.SearchEngine;

public class SearchAndReplaceDialog {

    private JDialog dialog;

    /**
     * Editable combo whose drop-down list is searchForModel; the search string is always read from
     * its editor field, not from the selected item.
     */
    private JComboBox searchForText;

    private JComboBox replaceWithText;

    private JButton replaceAllButton;

    private JButton findNextButton;

    private JRadioButton forwardButton;

    private JRadioButton backwardButton;

    private JRadioButton scopeAllButton;

    private JRadioButton scopeSelectedButton;

    private JCheckBox caseSensitiveBox;

    private JCheckBox wholeWordBox;

    private JCheckBox regularExpressionsBox;

    private JButton replaceButton;

    /**
     * Asked for its current text area on every action, so the dialog works on whichever area is
     * current when a button is clicked.
     */
    private final TemplateView templateView;

    /**
     * History of used search strings; a string is appended only if it is absent, and entries are
     * never removed or reordered.
     */
    private final DefaultComboBoxModel searchForModel;

    private final DefaultComboBoxModel replaceWithModel;

    /**
     * Builds the dialog hidden. It is not modal, so the editor stays usable while the dialog is
     * open.
     */
    public SearchAndReplaceDialog( JFrame parent, TemplateView templateView ) {
        this.templateView = templateView;

        searchForModel = new DefaultComboBoxModel();
        replaceWithModel = new DefaultComboBoxModel();
        dialog = new JDialog( parent, "Find/Replace", false );
        dialog.setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE );
        dialog.setLayout( new BorderLayout() );
        dialog.setResizable( false );
        // A single listener serves all inputs, so any change re-runs the same enable logic in
        // inputChanged.
        InputChangedListener listener = new InputChangedListener();


        JPanel topPanel = new JPanel( new SpringLayout() );
        topPanel.add( new JLabel( "Find:" ) );
        searchForText = new JComboBox( searchForModel );
        // The document listener catches typing, which fires no item event; the item listener
        // catches picks from the history list.
        searchForText.setEditable( true );
        ( ( JTextComponent ) searchForText.getEditor().getEditorComponent() )
                .getDocument().addDocumentListener( listener );
        searchForText.addItemListener( listener );
        topPanel.add( searchForText );
        topPanel.add( new JLabel( "Replace with:" ) );
        replaceWithText = new JComboBox( replaceWithModel );
        replaceWithText.setEditable( true );
        ( ( JTextComponent ) replaceWithText.getEditor().getEditorComponent() )
                .getDocument().addDocumentListener( listener );
        replaceWithText.addItemListener( listener );
        topPanel.add( replaceWithText );
        dialog.add( topPanel, BorderLayout.NORTH );

        JPanel directionPanel = new JPanel( new GridLayout( 0, 1, 3, 3 ) );
        directionPanel.setBorder( BorderFactory.createTitledBorder( "Direction" ) );
        forwardButton = new JRadioButton( "Forward", true );
        forwardButton.addItemListener( listener );
        backwardButton = new JRadioButton( "Backward" );
        backwardButton.addItemListener( listener );
        directionPanel.add( forwardButton );
        directionPanel.add( backwardButton );
        ButtonGroup directionGroup = new ButtonGroup();
        directionGroup.add( forwardButton );
        directionGroup.add( backwardButton );
        // The direction panel and then the scope panel become the fifth and sixth cells of
        // topPanel, after two label/combo pairs, which fills the 3-by-2 grid laid out below.
        topPanel.add( directionPanel );

        JPanel scopePanel = new JPanel( new GridLayout( 0, 1, 3, 3 ) );
        scopePanel.setBorder( BorderFactory.createTitledBorder( "Scope" ) );
        scopeAllButton = new JRadioButton( "All", true );
        scopeAllButton.addItemListener( listener );
        scopeSelectedButton = new JRadioButton( "Selected lines" );
        scopeSelectedButton.addItemListener( listener );
        scopePanel.add( scopeAllButton );
        scopePanel.add( scopeSelectedButton );
        ButtonGroup scopeGroup = new ButtonGroup();
        scopeGroup.add( scopeAllButton );
        scopeGroup.add( scopeSelectedButton );
        topPanel.add( scopePanel );

        JPanel optionsPanel = new JPanel( new GridLayout( 0, 2, 3, 3 ) );
        optionsPanel.setBorder( BorderFactory.createTitledBorder( "Options" ) );
        caseSensitiveBox = new JCheckBox( "Case sensitive" );
        caseSensitiveBox.addItemListener( listener );
        wholeWordBox = new JCheckBox( "Whole word" );
        wholeWordBox.addItemListener( listener );
        regularExpressionsBox = new JCheckBox( "Regular expressions" );
        regularExpressionsBox.addItemListener( listener );
        optionsPanel.add( caseSensitiveBox );
        optionsPanel.add( wholeWordBox );
        optionsPanel.add( regularExpressionsBox );
        dialog.add( optionsPanel, BorderLayout.CENTER );

        JPanel buttonPanel = new JPanel( new FlowLayout() );
        findNextButton = new JButton( "Find" );
        dialog.getRootPane().setDefaultButton( findNextButton );
        // All three action buttons start disabled because the search field starts empty;
        // inputChanged enables them later.
        findNextButton.setEnabled( false );
        findNextButton.addActionListener( new ActionListener() {

            @Override
            public void actionPerformed( ActionEvent e ) {
                // The handler re-checks the enabled state, so it acts only while inputChanged
                // considers the input usable.
                if ( findNextButton.isEnabled() ) {
                    onFindNextButton();
                }
            }
        } );
        buttonPanel.add( findNextButton );
        replaceButton = new JButton( "Replace" );
        replaceButton.setEnabled( false );
        replaceButton.addActionListener( new ActionListener() {

            @Override
            public void actionPerformed( ActionEvent e ) {
                if ( replaceButton.isEnabled() ) {
                    onReplaceButton();
                }
            }
        } );
        buttonPanel.add( replaceButton );
        replaceAllButton = new JButton( "Replace All" );
        replaceAllButton.setEnabled( false );
        replaceAllButton.addActionListener( new ActionListener() {

            @Override
            public void actionPerformed( ActionEvent e ) {
                if ( replaceAllButton.isEnabled() ) {
                    onReplaceAllButton();
                }
            }
        } );
        buttonPanel.add( replaceAllButton );
        JButton closeButton = new JButton( "Close" );
        closeButton.addActionListener( new ActionListener() {

            @Override
            public void actionPerformed( ActionEvent e ) {
                // Close only hides the dialog, so the histories and option states are kept for the
                // next showDialog.
                dialog.setVisible( false );
            }
        } );
        buttonPanel.add( closeButton );
        dialog.add( buttonPanel, BorderLayout.SOUTH );

        // Arranges the six topPanel cells in 3 rows and 2 columns, starting at 5,5 with 5 pixels
        // between columns and 15 between rows.
        SpringUtilities.makeCompactGrid(topPanel , 3, 2, 5, 5, 5, 15);

        dialog.setVisible( false );
        dialog.getRootPane().setDefaultButton( findNextButton );
        registerEscapeKey();
        // pack must run before setLocationRelativeTo so that the dialog's final size is known when
        // it is centered on the parent.
        dialog.pack();
        dialog.setLocationRelativeTo( parent );
    }

    private void registerEscapeKey() {
        // WHEN_IN_FOCUSED_WINDOW makes Escape hide the dialog no matter which child component has
        // focus.
        dialog.getRootPane().registerKeyboardAction(new ActionListener() {
            @Override
            public void actionPerformed( ActionEvent e ) {
                hideDialog();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    /**
     * Replaces the next match, starting from the caret in the chosen direction, in the current
     * text area.
     */
    protected void onReplaceButton() {
        JTextArea textArea = templateView.getCurrentTextArea();
        String searchFor = getSearchForText();
        String replaceWith = getReplaceWithText();

        if ( searchFor == null || searchFor.length() <= 0 ) {
            return ;
        }
        // An empty replacement text also ends the method here, so this path never replaces a match
        // with nothing.
        if ( replaceWith == null || replaceWith.length() <= 0 ) {
            return ;
        }

        // Both strings are recorded in the histories before the text area is checked, so they are
        // kept even when nothing can be replaced.
        if ( searchForModel.getIndexOf( searchFor ) < 0 ) {
            searchForModel.addElement( searchFor );
        }
        if ( replaceWithModel.getIndexOf( replaceWith ) < 0 ) {
            replaceWithModel.addElement( replaceWith );
        }

        // Replacing needs an editable RTextArea; any other text area, or none, makes the click do
        // nothing without a message.
        if ( textArea != null && textArea.isEditable() && textArea instanceof RTextArea ) {
            RTextArea rTextArea = ( RTextArea ) textArea;
            SearchContext context = createSearchContext();
            context.setSearchFor( searchFor );
            context.setReplaceWith( replaceWith );
            boolean found = SearchEngine.replace( rTextArea, context );
            if ( !found ) {
                // wrap around: retry from the start (forward) or the end (backward)
                int oldCaretPosition = textArea.getCaretPosition();
                // Wrap-around position: for a 10-character document the end position offset is 11,
                // so minus 1 gives 10, the last valid caret offset.
                textArea.setCaretPosition( forwardButton.isSelected() ? 0 : textArea.getDocument()
                        .getEndPosition().getOffset() - 1 );
                found = SearchEngine.replace( rTextArea, context );
                if ( !found ) {
                    // The old caret is restored so that a failed search leaves the view where the
                    // user left it.
                    textArea.setCaretPosition( oldCaretPosition );
                    showNotFoundMessage( searchFor );
                }
            }
        }
    }

    /**
     * Replaces every match in one call and reports the count. The guards and history handling are
     * the same as in onReplaceButton.
     */
    protected void onReplaceAllButton() {
        JTextArea textArea = templateView.getCurrentTextArea();
        String searchFor = getSearchForText();
        String replaceWith = getReplaceWithText();

        if ( searchFor == null || searchFor.length() <= 0 ) {
            return ;
        }
        if ( replaceWith == null || replaceWith.length() <= 0 ) {
            return ;
        }

        if ( searchForModel.getIndexOf( searchFor ) < 0 ) {
            searchForModel.addElement( searchFor );
        }
        if ( replaceWithModel.getIndexOf( replaceWith ) < 0 ) {
            replaceWithModel.addElement( replaceWith );
        }

        if ( textArea != null && textArea.isEditable() && textArea instanceof RTextArea ) {
            RTextArea rTextArea = ( RTextArea ) textArea;
            SearchContext context = createSearchContext();
            context.setSearchFor( searchFor );
            context.setReplaceWith( replaceWith );
            // A count of 0 shows the not-found message; any other count, for example 3, shows "3
            // matches replaced".
            int found = SearchEngine.replaceAll( rTextArea, context );
            if ( found == 0 ) {
                showNotFoundMessage( searchFor );
            } else {
                showReplacedMessage( searchFor, replaceWith, found );
            }
        }
    }

    /**
     * The message is built from the count alone.
     */
    private void showReplacedMessage( String searchFor, String replaceWith, int numberOfReplacements ) {
        JOptionPane.showMessageDialog(
                dialog,
                String.format( "%d matches replaced", numberOfReplacements ),
                "Replaced",
                JOptionPane.INFORMATION_MESSAGE
        );
    }

    /**
     * Finds the next match without changing text. Unlike the replace actions, it accepts any
     * JTextArea, editable or not, and it needs no replacement text.
     */
    protected void onFindNextButton() {
        String searchFor = getSearchForText();
        if ( searchFor == null || searchFor.length() <= 0 ) {
            return ;
        }

        if ( searchForModel.getIndexOf( searchFor ) < 0 ) {
            searchForModel.addElement( searchFor );
        }

        SearchContext context = createSearchContext();
        context.setSearchFor( searchFor );

        JTextArea textArea = templateView.getCurrentTextArea();
        if ( textArea != null ) {
            // On a miss the caret moves to the start (forward) or the end (backward) and the
            // search runs a second time, so a match behind the caret is still found.
            boolean found = SearchEngine.find( textArea, context );
            if ( !found ) {
                // wrap around: retry from the start (forward) or the end (backward)
                int oldCaretPosition = textArea.getCaretPosition();
                textArea.setCaretPosition( forwardButton.isSelected() ? 0
                        : textArea.getDocument().getEndPosition().getOffset() - 1 );
                found = SearchEngine.find( textArea, context );
                if ( !found ) {
                    textArea.setCaretPosition( oldCaretPosition );
                    showNotFoundMessage( searchFor );
                }
            }
        }
    }

    /**
     * Casts the combo editor to JTextField, which the editable combo's editor must be. The text is
     * taken live, so text that was typed but never committed is used.
     */
    private String getSearchForText() {
        return ( ( JTextField ) searchForText.getEditor().getEditorComponent() ).getText();
    }

    private String getReplaceWithText() {
        return ( ( JTextField ) replaceWithText.getEditor().getEditorComponent() ).getText();
    }

    private void showNotFoundMessage( String searchFor ) {
        JOptionPane.showMessageDialog(
                dialog,
                String.format( "String \"%s\" not found", searchFor ),
                "Not found",
                JOptionPane.INFORMATION_MESSAGE
        );
    }

    /**
     * Takes a new snapshot of the five option controls on each call; the caller adds the search
     * and replace strings.
     */
    private SearchContext createSearchContext() {
        SearchContext context = new SearchContext();
        context.setMatchCase(caseSensitiveBox.isSelected());
        context.setRegularExpression( regularExpressionsBox.isSelected() );
        context.setSearchForward(forwardButton.isSelected());
        // Selected lines scope maps to searching only the current selection of the text area.
        context.setSearchSelectionOnly( scopeSelectedButton.isSelected() );
        context.setWholeWord( wholeWordBox.isSelected() );
        return context;
    }

    /**
     * Sets the default button and the Escape binding again on each show, so Enter runs Find and
     * Escape hides the dialog.
     */
    public void showDialog() {
        dialog.getRootPane().setDefaultButton( findNextButton );
        registerEscapeKey();
        dialog.setVisible( true );
    }

    public void hideDialog() {
        dialog.setVisible( false );
    }

    /**
     * Called on every document edit and item event; a radio switch fires two item events, which
     * just re-runs the same idempotent checks.
     */
    public void inputChanged() {
        enableButtons( !( getSearchForText().isEmpty() ) );
        // This only disables the whole word box; its checked state is still read by
        // createSearchContext.
        wholeWordBox.setEnabled( !regularExpressionsBox.isSelected() );
    }

    /**
     * The three action buttons always share one enabled state.
     */
    private void enableButtons( boolean enable ) {
        findNextButton.setEnabled( enable );
        replaceAllButton.setEnabled( enable );
        replaceButton.setEnabled( enable );
    }

    /**
     * Forwards all three document callbacks and item changes to inputChanged, whatever the event
     * details.
     */
    private class InputChangedListener implements DocumentListener, ItemListener {

        @Override
        public void insertUpdate( DocumentEvent e ) {
            inputChanged();
        }

        @Override
        public void removeUpdate( DocumentEvent e ) {
            inputChanged();
        }

        @Override
        public void changedUpdate( DocumentEvent e ) {
            inputChanged();
        }

        @Override
        public void itemStateChanged( ItemEvent e ) {
            inputChanged();
        }
    }
}
