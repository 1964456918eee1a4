/*
 * Reads and rewrites a selection value embedded in the "to" attribute of a mapping element that
 * XUI.getMapping finds. The attribute holds an XPath whose variable part sits between a pair of
 * delimiters. constructBeginAndEndXPath splits that XPath into a fixed prefix and suffix, and
 * applyNewMapping writes a new value between them. getSelectedValue derives the new value from a
 * properties element. The cached element and the prefix and suffix are shared state, so a find
 * method or setMappingElement must run before changeMapping(String) can write anything.
 */
package com.dorrenex.funk.xui.ui;

import com.dorrenex.funk.xui.XUI;

import org.w3c.dom.Element;

/**
 *
 * XUISelector for each selector defined in the source document one instance
 * of this selector class will by created
 * 
 */
public class XUISelector {

   // Java Swing Selected value
   private String property;
   private String mapping;
   /**
    * Mapping element whose "to" attribute is read and rewritten; each find method and
    * setMappingElement replace it, and applyNewMapping does nothing while it is null.
    */
   private Element mappingElement;
   /**
    * Prefix before the selected value; while it or endXPath is empty, applyNewMapping rebuilds
    * both from the current "to" attribute.
    */
   private String beginXPath = "";
   private String endXPath = "";
   private boolean changeAlways;
   
   public XUISelector( String mapping ) {
      this( mapping, "", true );
   }

   public XUISelector( String mapping, boolean changeAlways ) {
      this( mapping, "", changeAlways );
   }

   public XUISelector( String mapping, String property ) {
      this( mapping, property, true );
   }
   
   public XUISelector( String mapping, String property, boolean changeAlways ) {
      this.mapping = mapping;
      this.property = property;
      this.changeAlways = changeAlways;
   }
   
   private Element findMappingElement( Element element ) {
   
      mappingElement = XUI.getMapping( element, mapping );
      return mappingElement;
   }
   
   /**
    * Refreshes the cached mapping element as a side effect, but returns the value derived from the
    * properties element rather than the one currently in the mapping.
    */
   public String findNewMappingValue( Element properties ) {
   
      mappingElement = findMappingElement( properties );
      String prevSelectedValue = mappingElement.getAttribute( "to" );
      return getSelectedValue( properties );
   }
   
   public String findCurrentMappingValue( Element element ) {
   
      mappingElement = findMappingElement( element );
      return findSelectedValueInXPath( mappingElement.getAttribute( "to" ) );
   }
   
   public String getMappingTo( Element element ) {
   
      mappingElement = findMappingElement( element );
      return mappingElement.getAttribute( "to" );
   }
   
   /**
    * The lookup happens only when no element is cached yet, so an element cached earlier takes
    * precedence over the one passed here.
    */
   public boolean changeMapping( Element element, String newSelectedValue ) {
   
      if ( mappingElement == null ) 
         findMappingElement( element );
         
      return applyNewMapping( newSelectedValue );
   }

   public boolean changeMapping( String newSelectedValue ) {
   
      return applyNewMapping( newSelectedValue );
   }

   private boolean applyNewMapping( String newSelectedValue ) {
   
      if ( mappingElement == null ) return false;
      
      String previousSelectedValue = mappingElement.getAttribute( "to" );

      // The split is computed once and then reused, so later calls keep the prefix and suffix of
      // the first XPath seen. Example: prefix /a/b[@x=' plus value bar plus suffix ']/c gives
      // /a/b[@x='bar']/c.
      if ( beginXPath.equals( "" ) || endXPath.equals( "" ) )
         constructBeginAndEndXPath();

      newSelectedValue = beginXPath + newSelectedValue + endXPath;

      if ( !changeAlways && 
            previousSelectedValue.equals( newSelectedValue ) )
         return false;

      mappingElement.setAttribute( "to", newSelectedValue );
            
      return true;
   }
   
   private void constructBeginAndEndXPath() {
   
      if ( mappingElement == null ) return;
      
      String to = mappingElement.getAttribute( "to" );
      
      constructBeginAndEndXPath( to );
   }

   /**
    * Picks the last delimiter pair, trying parentheses first, then single quotes, then square
    * brackets, then double quotes. Example: count(foo) gives prefix count( and suffix ). If none
    * of these closing characters occurs, the fields keep their old values.
    */
   private void constructBeginAndEndXPath( String to ) {
   
       int eIndex = to.lastIndexOf( ")" );
       int bIndex = 0;
      
      if ( eIndex != -1 ) {
         bIndex = to.substring( 0, eIndex ).lastIndexOf( "(" );
      } else {
          eIndex = to.lastIndexOf( "'" );
          if ( eIndex != -1 ) {
            bIndex = to.substring( 0, eIndex ).lastIndexOf( "'" );
          } else {
              eIndex = to.lastIndexOf( "]" );
              if ( eIndex != -1 ) {
                bIndex = to.substring( 0, eIndex ).lastIndexOf( "[" );
              } else {
                  eIndex = to.lastIndexOf( "\"" );
                  if ( eIndex == -1 ) return;
                  
                  bIndex = to.substring( 0, eIndex ).lastIndexOf( "\"" );
              }
          }
      }

      // With no matching opening character, bIndex is -1 and the prefix is empty; the suffix
      // always begins at the closing delimiter itself.
      beginXPath = to.substring( 0, bIndex + 1 );
      endXPath = to.substring( eIndex, to.length() );
   }
   
   private String findSelectedValueInXPath( String xpath ) {
   
      // The split is always rebuilt from the cached element's "to" attribute, not from the
      // argument; the lengths of the prefix and suffix are then cut off the argument.
      constructBeginAndEndXPath();
      int begin = beginXPath.length();
      int end = xpath.length() - endXPath.length();
      return xpath.substring( begin, end );
   }
   
   public void setMapping( String mapping ) {
      this.mapping = mapping;
   }

   public void setMappingElement( Element mapping ) {
      this.mappingElement = mapping;
   }

   private String getSelectedValue( Element properties ) {
   
      String result = properties.getAttribute( property );

      if ( property.equals( "SelectedIndex" ) || 
               property.equals( "SelectedRow" ) ) {
         int selectedIndex = 0;
         try {
            // Turns a zero-based index into a one-based one: "2" gives "3", and an empty or
            // non-numeric value falls back to 0 and gives "1".
            selectedIndex = Integer.parseInt( result );
         } catch ( NumberFormatException e ) {
            // do nothing
         }
         result = "" + ++selectedIndex;
      } 
      else if ( property.equals( "SelectedValue" ) ) {
         result = XUITokenize.getToken( result, 0 );
      
      }  
      else if ( property.equals( "SortedSelectedRow" ) || 
         property.equals( "DynamicSelectedIndex" ) ) {
         // These two properties are read from the parent element instead of properties itself,
         // then shifted by one in the same way.
         result = ( ( Element ) properties.getParentNode() )
                                 .getAttribute( property );
         int selectedIndex = 0;
         try {
            selectedIndex = Integer.parseInt( result );
         } catch ( NumberFormatException e ) {
            // do nothing
         }
         result = "" + ++selectedIndex;
      }
            
      return result;
   }
}
