package com.dorrenex.funk.xui.ui;

/*
* Connector positions used by StrutLayout constraints.
*/
public interface XUIStrutConstants {

   /**
    * Connectors run clockwise from TOP_LEFT (0) to MID_LEFT (7), two per side. CENTER (8) lies
    * outside that ring. The values feed fromConnector and toConnector.
    */
   public static final int
     /**
      * The center of a component.
      *
      */
     CENTER = 8,

     /**
      * The top left corner of a component.
      *
      */
     TOP_LEFT = 0,

     /**
      * The middle of the top border of a component.
      *
      */
     MID_TOP = 1,

     /**
      * The top right corner of a component.
      *
      */
     TOP_RIGHT = 2,

     /**
      * The middle of the right border of a component.
      */
     MID_RIGHT = 3,

     /**
      * The bottom right corner of a component.
      *
      */
     BOTTOM_RIGHT = 4,

     /**
      * The middle of the bottom border of a component.
      *
      */
     MID_BOTTOM = 5,

     /**
      * The bottom left corner of a component.
      *
      */
     BOTTOM_LEFT = 6,

     /**
      * The middle of the left border of a component.
      */
     MID_LEFT = 7;

}   // END INTERFACE XUIStrutConstants.java
