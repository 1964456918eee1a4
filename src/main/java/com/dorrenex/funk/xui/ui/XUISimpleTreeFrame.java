/*
 * Shows the frame's panels as leaves of a single-selection tree in a split pane beside a card
 * panel, plus a root panel whose list mirrors those leaves. Each ordinary card added to the card
 * panel becomes a tree node and a list entry, and its panel stays pending until its first visit.
 * Tree selection, tree keys, a double-click or Enter in the root list and selectTreeNode all lead
 * to XUITreeSwitcher.handleNodeClick. That method initializes a pending leaf panel, caches it by
 * node name in visitedTreeNodes and switches panels. The browseable flag gates tree selection,
 * expansion, keys and rendering, and isAccessible gates each node.
 */
package com.dorrenex.funk.xui.ui;

import com.dorrenex.funk.xui.ModelException;
import com.dorrenex.funk.xui.beandom.Bridge;
import com.dorrenex.funk.xui.beandom.Bridgeable;
import com.dorrenex.funk.xui.ui.listeners.XUIPanelSwitcher;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.ListCellRenderer;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class XUISimpleTreeFrame extends XUIDefaultFrame
                             implements Bridgeable {

   /**
    * Its addImpl also builds tree nodes, so it depends on the tree model, the root and the list
    * model that setBridge creates.
    */
   private CardsWithTreeNodes cards = new CardsWithTreeNodes( this );
   /**
    * Displayed by the root panel's JList; addImpl appends one node for each ordinary card.
    */
   private DefaultListModel rootListModel;
   private XUITreeCellRenderer renderer;
   private DefaultMutableTreeNode root;
   private DefaultTreeModel treeModel;
   private String initCard;
   private XUITree tree;
   /**
    * Maps node name to panel; created on the first putComponent call, which setBridge makes for
    * the root panel.
    */
   private HashMap visitedTreeNodes;
   private boolean browseable;

   public XUISimpleTreeFrame() {
      cards.setLayout( new CardLayout() );
   }

   /**
    * Builds the tree, its model and the switcher from the bridged element's "root" attribute, then
    * adds the root panel as a special card. Ordinary cards depend on this having run, because
    * addImpl dereferences treeModel, root and rootListModel.
    */
   public void setBridge( Bridge bridge ) {
      super.setBridge( bridge );
      String rootName = this.getElement().getAttribute( "root" );
      root = new DefaultMutableTreeNode( rootName );
      treeModel = new DefaultTreeModel( root );
      tree = new XUITree( this );
      renderer = new XUITreeCellRenderer( this );
      tree.setCellRenderer( renderer );
      ( tree ).setModel( treeModel );
      (tree).setShowsRootHandles( true );
      (tree).getSelectionModel().setSelectionMode(
               TreeSelectionModel.SINGLE_TREE_SELECTION );
      // Assigned before addSpecialComponent below, because createComponent registers it as the key
      // and mouse listener of the root list.
      treeSwitcher = new XUITreeSwitcher( getFrame() );
      ((JTree) tree).addTreeSelectionListener( treeSwitcher );
      setUseSplitPane( true );
      addComponentToFrame( new JScrollPane( tree ), getCards() );
      bridge.getDOMElement();
      rootListModel = new DefaultListModel();
      // Added as a special card so that no tree node is made for it, and registered under the root
      // name so handleNodeClick finds it when the root node is chosen.
      Component treeRootPanel = addSpecialComponent( root );
      putComponent( rootName, treeRootPanel );
   }

   public JTree getTree() {
      return tree;
   }

   public JPanel getCards() {
      return cards;
   }

   final class XUITreeSwitcher extends XUIPanelSwitcher
                                    implements MouseListener ,
                                                 KeyListener ,
                                                 TreeSelectionListener{
      private XUITreeCellRenderer renderer;

      public XUITreeSwitcher( XUIDefaultFrame frame ) {
         super( frame );
      }

      public void mouseClicked( MouseEvent e ) {
         if(e.getClickCount() != 2 )
            return;
         processListEvent((JList)e.getSource());
      }

      public void mouseEntered( MouseEvent e ) {
      }

      public void mouseExited( MouseEvent e ) {
      }

      public void mousePressed( MouseEvent e ) {
      }

      public void mouseReleased( MouseEvent e ) {
      }

      public void keyPressed( KeyEvent e ) {
         if( e.getKeyCode() != KeyEvent.VK_ENTER )
            return;
         Object source = e.getSource();
         if( source instanceof JList )
            processListEvent((JList)(source));
      }

      public void keyReleased( KeyEvent e ) {
      }

      public void keyTyped( KeyEvent e ) {
      }

      /**
       * Switches panels first. It then mirrors the choice in the tree through the selection model
       * directly, which bypasses XUITree.setSelectionPath, so handleNodeClick does not run a
       * second time.
       */
      private void processListEvent( JList list ) {
         DefaultMutableTreeNode node =
                ( DefaultMutableTreeNode )list.getSelectedValue();
         if( node == null )
            return;
         if( !handleNodeClick( node ) )
            return;
         TreePath nodePath = new TreePath( node.getPath() );
         if( XUISimpleTreeFrame.this.isBrowseable() &&
                   XUISimpleTreeFrame.this.isAccessible( node.toString() ) ) {
            if( XUISimpleTreeFrame.this.tree.getSelectionPath() == null )
               XUISimpleTreeFrame.this.setButtonsEnabled( node, true );
            XUISimpleTreeFrame.this.tree.getSelectionModel().setSelectionPath( nodePath );
            XUISimpleTreeFrame.this.tree.scrollPathToVisible( nodePath );
         }
      }

      public void valueChanged( TreeSelectionEvent e ) {
         TreePath path = e.getNewLeadSelectionPath();
         if( path == null )
            return;
         DefaultMutableTreeNode treeNode = ( DefaultMutableTreeNode )
                                       path.getLastPathComponent();
         if( treeNode == null )
            return;

         DefaultMutableTreeNode oldTreeNode = null;
         TreePath oldPath = e.getOldLeadSelectionPath();
         if( oldPath != null )
            oldTreeNode =
                   ( DefaultMutableTreeNode )oldPath.getLastPathComponent();
      }

      /**
       * Returns false and leaves the panel unchanged when checkIfModelModified returns false, when
       * the node has the same name as the selected tree node, or when initializePanel throws
       * ModelException. An accessible leaf whose panel is still pending is initialized once and
       * cached under its name. A return of true means the switch happened and the caller may
       * commit the tree selection.
       */
      public boolean handleNodeClick( DefaultMutableTreeNode node )  {
            if( !checkIfModelModified() )
               return false;

         String nodeName = node.toString();
         TreePath path = XUISimpleTreeFrame.this.tree.getSelectionPath();
         if( path != null ) {
            DefaultMutableTreeNode treeNode =
                ( DefaultMutableTreeNode )path.getLastPathComponent();
            if( nodeName.equals( treeNode.toString() ) == true )
               return false;
         }

         if( XUISimpleTreeFrame.this.isAccessible( nodeName ) && node.isLeaf() &&
                                   !XUISimpleTreeFrame.this.cards.isInitialized( nodeName ) ) {
            Component component;
            try {
               component =
                initializePanel( nodeName,
                        XUISimpleTreeFrame.this.cards.getUninitializedComponent( nodeName ) );
            } catch( ModelException ex ) {
               return false;
            }
            XUISimpleTreeFrame.this.putComponent( nodeName, component );
         }
         // Non-leaf and already visited nodes come straight from visitedTreeNodes.
         switchPanels( nodeName , XUISimpleTreeFrame.this.getComponent( nodeName ) );
         return true;
      }
   }
        
   private XUITreeSwitcher treeSwitcher;
   /**
    * The panel switch happens even when the frame is not browseable, or the node is not
    * accessible; the tree selection is then left as it is. Otherwise XUITree switches once and
    * selects the node unless the switch is vetoed.
    */
   public void selectTreeNode( DefaultMutableTreeNode treeNode ) {
      TreePath path = new TreePath( treeNode.getPath() );
      if( isBrowseable() && isAccessible( treeNode.toString() ) )
         tree.setSelectionPath( path );
      else
         treeSwitcher.handleNodeClick( treeNode );
   }

   /**
    * Turns each ordinary added component into a leaf under the root, using the default panel text
    * both as the card name and as the node text. The specialCard flag lets the frame add and
    * remove its own panels without touching the nodes or the maps.
    */
   final static class CardsWithTreeNodes extends JPanel 
                                            implements ContainerListener {
      /**
       * Maps component to tree node; set to null when it becomes empty and recreated by putNode.
       */
      private Map treeNodeMap;
      private final XUISimpleTreeFrame frame;
      private boolean specialCard;
      /**
       * Maps card text to component for panels not yet initialized; it is null when none are
       * pending.
       */
      private HashMap initComponent;

      CardsWithTreeNodes( XUISimpleTreeFrame frame ) {
         this.frame = frame;
         specialCard = false;
         addContainerListener( this );
      }

      private XUITreeNode getAndRemoveTreeNode( Component component )  {
         XUITreeNode treeNode = (XUITreeNode) treeNodeMap.get(component);
         UI.assertThat( treeNode != null, "Component removed through the back door" );
         treeNodeMap.remove(component);
         if (treeNodeMap.size() == 0)
            treeNodeMap = null;
         return treeNode;
      }

      private void putNode( Component component, XUITreeNode node )  {
         if (treeNodeMap == null)
            treeNodeMap = new HashMap();
         treeNodeMap.put(component, node);
      }

      public void componentAdded ( ContainerEvent e )  { }
      public void componentRemoved ( ContainerEvent e )  {
         if ( specialCard )
            return;
         Component component = e.getChild();
         getAndRemoveTreeNode( component );
      }

      protected void addImpl( Component component, Object constraints, int index ) {
         String text = XUIDefaultFrame.getDefaultPanelText( component );
         // The panel text is passed as the constraint so that CardLayout can show the card by that
         // name.
         super.addImpl(component, text, index);
         if ( specialCard )
            return;
         XUITreeNode treeNode = 
                 new XUITreeNode( component, text );
         frame.treeModel.insertNodeInto( treeNode, frame.root , 
                   frame.treeModel.getChildCount ( frame.root ) );
         frame.rootListModel.addElement(treeNode);
         putNode( component, treeNode );
         if (initComponent == null)
            initComponent = new HashMap();
         initComponent.put(text, component);

         // The card named by setCard is selected when it is added, so setCard has to be called
         // before the add. XUITree.setSelectionPath ignores selections while the frame is not
         // browseable, so browsing is switched on around the call and then off again.
         if ( text.equals( frame.initCard ) ) {
            if( frame.isBrowseable() == false ) {
               frame.setBrowseable( true );
               frame.tree.setSelectionPath( new TreePath( treeNode.getPath() ) );
               frame.setBrowseable( false );
            } else {
               frame.tree.setSelectionPath( new TreePath( treeNode.getPath() ) );
            }
         }
      }

      private void setSpecialCard( boolean specialCard ) {
         this.specialCard = specialCard;
      }

      /**
       * Sets specialCard around the container call so that addImpl and componentRemoved skip the
       * node and map bookkeeping.
       */
      private void removeSpecialCard( Component comp ) {
         setSpecialCard( true );
         remove( comp );
         setSpecialCard( false );
      }

      private void addSpecialCard( Component comp ) {
         setSpecialCard( true );
         add( comp );
         setSpecialCard( false );
      }

      /**
       * True when nothing is pending, and also true for names that were never added.
       */
      private boolean isInitialized( String name ) {
         if ( initComponent == null )
            return true;
         return !initComponent.containsKey( name );
      }

      /**
       * Callers check isInitialized first; the entry is removed so each panel is initialized at
       * most once.
       */
      private Component getUninitializedComponent( String name ) {
         Component uninitializedComponent =
                    (Component)initComponent.get(name);
         initComponent.remove(name);
         if ( initComponent.size() == 0 )
            initComponent = null;
         return uninitializedComponent;
      }

   };

   protected boolean isDefaultPanel( Component component ) {
      return ( ( super.isDefaultPanel( component ) == true ) &&
                     ( !( component instanceof CardsWithTreeNodes ) ) );
   }

   public void setSelectionPath( TreePath path ) {
      tree.setSelectionPath( path );
      tree.scrollPathToVisible( path );
   }

   /**
    * Selection, keys and expansion in this tree all depend on the frame being browseable, and a
    * selection only changes when handleNodeClick accepts the switch.
    */
   private static class XUITree extends JTree {
      private final XUISimpleTreeFrame frame;

      private XUITree( XUISimpleTreeFrame frame ) {
         this.frame = frame;
      }

      public void setSelectionPath( TreePath path ) {
         if ( frame.isBrowseable() == false )
            return;

         TreePath lastPath = getSelectionPath();
         DefaultMutableTreeNode node;
         // A null path keeps the current selection and only disables the toolbar buttons of the
         // node that is still selected.
         if ( path == null ) {
            path = lastPath;
            node = ( DefaultMutableTreeNode )
               path.getLastPathComponent();
            frame.setButtonsEnabled(node, false);
            return;
         }

         node = ( DefaultMutableTreeNode )
                  path.getLastPathComponent();

         if( frame.isAccessible( node.toString() ) == false )
            return;

         // The first selection enables the toolbar buttons of the chosen node.
         if (lastPath == null)
             frame.setButtonsEnabled(node, true);
         if ( node == null )
            return;

         // getSelectionPath still returns the old path at this point, so handleNodeClick compares
         // the new node against the previous one.
         if ( frame.treeSwitcher.handleNodeClick( node ) )
            super.setSelectionPath( path );
      }

      /**
       * Consuming the event here keeps JTree's key bindings from acting on it. It is consumed when
       * the frame is not browseable, or when handleNodeClick rejects the selected node and Alt is
       * not held.
       */
      protected void processComponentKeyEvent( KeyEvent e )  {
         Object source = e.getSource();
         if(( source instanceof XUITree ) &&
              e.getKeyCode() != KeyEvent.VK_ENTER ) {
            TreePath selectionPath = ((XUITree)source).getSelectionPath();
            DefaultMutableTreeNode node = ( selectionPath == null ) ? null :
                (DefaultMutableTreeNode) selectionPath.getLastPathComponent();

            if ( frame.isBrowseable() == false )
               e.consume();
            else if ( node != null && frame.treeSwitcher.handleNodeClick( node ) == false )
               if ( !e.isAltDown() )
                  e.consume();
         }
      }

      /**
       * Enter never reaches JTree's handling; other keys reach it only while the frame is
       * browseable.
       */
      protected void processKeyEvent( KeyEvent e )  {
         Object source = e.getSource();
         if(( source instanceof XUITree ) &&
              e.getKeyCode() != KeyEvent.VK_ENTER ) {
            if ( frame.isBrowseable() )
               super.processKeyEvent( e );
         }
      }

      protected void setExpandedState( TreePath path, boolean state ) {
         if ( frame.isBrowseable() )
            super.setExpandedState( path, state );
      }
   };

   private Component addSpecialComponent( DefaultMutableTreeNode node ) {
      Component panel = createComponent( node );
      treeModel.reload( node );
      cards.addSpecialCard( panel );
      return panel;
   }

   private Component createComponent( DefaultMutableTreeNode node ) {
      // The list shares rootListModel, so every ordinary card added later also appears in it.
      JList l = new JList( rootListModel );
      l.setCellRenderer( new IconLabel( this ) );
      l.addKeyListener( treeSwitcher );
      l.addMouseListener( treeSwitcher );
      JScrollPane scrollPaneList = new JScrollPane( l );
      XUIBorderLayoutPanel panel1 = new XUIBorderLayoutPanel();
      panel1.setName( node.toString() );
      panel1.setCenter( scrollPaneList );
      JToolBar toolBar = new JToolBar();
      toolBar = addToolBar( toolBar ,  node.toString() );
      panel1.setToolBar( toolBar );
      return panel1;
   }

   /**
    * Acts only when the cached panel for the node is an XUIToolBarContainer with a toolbar, and
    * sets the state of each JButton on that toolbar. The loop ends when getComponentAtIndex
    * returns null past the last index.
    */
   private void setButtonsEnabled( DefaultMutableTreeNode node,
                               boolean enabled ) {

      Component comp = getComponent( node.toString() );
      if (comp instanceof XUIToolBarContainer) {
         JToolBar bar = ((XUIToolBarContainer) comp).getToolBar();
         if (bar != null) {
            int i = 0;
            Component b = bar.getComponentAtIndex(0);
            while (b != null) {
               if (b instanceof JButton)
                  ((JButton)b).setEnabled(enabled);
               b = bar.getComponentAtIndex(i);
               i += 1;
            }
         }
      }
   }

   private Component getComponent( String name ) {
      return (Component) visitedTreeNodes.get( name );
   }

   /**
    * Removes the card through the special path so that componentRemoved leaves the node map alone,
    * then drops the cache entry and removes the panel's toolbar from getToolBarCards.
    */
   private Component removeComponent( DefaultMutableTreeNode node ) {
      String name = (String)node.getUserObject();
      cards.removeSpecialCard(getComponent( name ));
      Component componentToRemove =
              (Component)visitedTreeNodes.remove( name );
      if( componentToRemove instanceof XUIToolBarContainer ) {
         JToolBar tb =
              ((XUIToolBarContainer) componentToRemove ).getToolBar();
         getToolBarCards().remove( tb );
      }
      return componentToRemove;
   }

   private void putComponent( String name, Component node ) {
      if (visitedTreeNodes == null)
         visitedTreeNodes = new HashMap();

      visitedTreeNodes.put( name, node );
   }

   /**
    * Draws a tree node in the root list with the icon the tree renderer would give it: the leaf
    * icon for leaves and the closed icon otherwise.
    */
   static class IconLabel extends JLabel implements ListCellRenderer {
      private final XUISimpleTreeFrame frame;

      IconLabel( XUISimpleTreeFrame frame ) {
         this.frame = frame;
      }

      public Component getListCellRendererComponent( JList list,
                       Object value, int index, boolean isSelected,
                       boolean cellHasFocus ) {
         if( value instanceof DefaultMutableTreeNode ) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
            String text = node.toString();
            setText( text );
            Icon icon = null;
            if (node.isLeaf())
               icon = frame.renderer.getLeafIcon( text );
            else
               icon = frame.renderer.getClosedIcon( text );
            setIcon( icon );

         } else
            setText( value.toString() );

         if ( isSelected ) {
            setBackground( list.getSelectionBackground() );
            setForeground( list.getSelectionForeground() );
         } else {
            setBackground( list.getBackground() );
            setForeground( list.getForeground() );
         }

         setEnabled( list.isEnabled() );
         setFont( list.getFont() );
         // JLabel is not opaque by default, so without this call the selection background would
         // not be painted.
         setOpaque( true );
         return this;
      }
   }

   public void setCard( String name ) {
      initCard = name;
   }

   /**
    * Repaints so the renderer greys out or restores nodes for the new state.
    */
   public void setBrowseable( boolean browse ) {
      browseable = browse;
      tree.repaint();
   }

   public boolean isBrowseable () {
      return browseable;
   }

   public static class XUITreeCellRenderer extends DefaultTreeCellRenderer {
      private String value;
      private final XUISimpleTreeFrame frame;

      public XUITreeCellRenderer( XUISimpleTreeFrame frame ) {
         this.frame = frame;
      }

      /**
       * value is stored before the super call because DefaultTreeCellRenderer fetches its icons
       * through the no-argument getters, and those read this field.
       */
      public Component getTreeCellRendererComponent( JTree tree, Object value,
                                     boolean sel, boolean expanded, boolean leaf,
                                     int row, boolean hasFocus ) {
         this.value = value.toString();

         super.getTreeCellRendererComponent( tree, value, sel, expanded, leaf,
                                                           row, hasFocus );

         // Unselected nodes are drawn disabled when the frame is not browseable or the node is not
         // accessible; the normal icon is reused as the disabled icon.
         if ( ( sel == false ) &&
                ( ( frame.browseable == false ) ||
                      ( frame.isAccessible( this.value ) == false ) ) ) {
            setDisabledIcon( getIcon() );
            setEnabled( false );
         }

         return this;
      }

      public Icon getLeafIcon() {
         return getLeafIcon( value );
      }

      public Icon getOpenIcon() {
         return getOpenIcon( value );
      }

      public Icon getClosedIcon() {
         return getClosedIcon( value );
      }

      public Icon getLeafIcon(String value) {
         Icon icon = frame.getLeafIcon( value );
         if (icon == null)
            return super.getLeafIcon();
         return icon;
      }

      public Icon getOpenIcon(String value) {
         Icon icon = frame.getOpenIcon( value );
         if (icon == null)
            return super.getOpenIcon();
         return icon;
      }

      public Icon getClosedIcon( String value )  {
         Icon icon = frame.getClosedIcon( value );
         if (icon == null)
            return super.getClosedIcon();
         return icon;
      }
   };

   /**
    * Returning null from these icon methods makes the renderer fall back to its default icons;
    * isAccessible returns true, so every node is reachable unless this method is overridden.
    */
   public Icon getLeafIcon( String value ) { return null; }
   public Icon getClosedIcon( String value ) { return null; }
   public Icon getOpenIcon( String value ) { return null; }
   public boolean isAccessible( String value ) { return true; }
}
