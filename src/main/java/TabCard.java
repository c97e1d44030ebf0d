/*
 * Empty container subclass serving as the card-layout host for TabbedContainer's pages.
 */
import java.awt.Container;

class TabCard extends Container {
}
