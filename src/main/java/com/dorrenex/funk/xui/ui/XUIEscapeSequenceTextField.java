package com.dorrenex.funk.xui.ui;

import com.dorrenex.funk.xui.beandom.Bridge;
import com.dorrenex.funk.xui.beandom.Bridgeable;
import com.dorrenex.funk.xui.beandom.bridges.DOMToSwingBridge;

import java.util.ArrayList;

import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import com.dorrenex.funk.KeyEvent;
import org.w3c.dom.events.MouseEvent;

/**
 * A text field that keeps the actual text hidden and shows a display form of
 * it, in which each doubled backslash appears as a single one.  Hex (\x...)
 * and octal escape sequences in the text are tracked so that the caret and
 * deletions treat each of them as one unit.
 */
public class XUIEscapeSequenceTextField extends JTextField implements
        CaretListener, EventListener, Bridgeable {

  ////////////////
  //
  // Variables
  //
  ////////////////

  private int clickCount = 0;
  private boolean inEvent = false;
  private boolean insertEscape = false;
  /**
   * Escape list encoding, one byte per char of the actual text: NO_VALUE outside a sequence, the
   * sequence length at its first char and VALUE on each char after it. For "a\x41" the list is -1,
   * 4, 0, 0, 0. Positions past the end of the list count as outside any sequence.
   */
  private static byte NO_VALUE = -1;
  private static byte VALUE = 0;
  private ByteArrayList escapeSequencesList;
  private int keyCode;
  private String hiddenText;

  ////////////////
  //
  // Public
  //
  ///////////////

  public XUIEscapeSequenceTextField() {
    addCaretListener(this);
    escapeSequencesList = new ByteArrayList();
  }

  public void setBridge(Bridge bridge) {
    UI.assertThat(bridge != null);
    // The bridge must be a DOMToSwingBridge and its element a DOM EventTarget. keydown and
    // mousedown reach handleEvent in the bubbling phase.
    Element element = ((DOMToSwingBridge) bridge).getDOMElement();
    EventTarget target = (EventTarget) element;
    target.addEventListener("keydown", this, false);
    target.addEventListener("mousedown", this, false);
  }

  /**
   * Sets the actual text.  The field shows its display form, and the escape
   * sequence list is rebuilt from the text unless an event is being handled.
   */
  public void setText(String text) {
    hiddenText = text;
    super.setText(constructDisplayString(text));
    // During an event the edits keep the list in step, so the list is rebuilt from scratch only
    // for outside calls.
    if (!isInEvent()) {
      constructEscapeSequence(text);
    }
  }

  private String getHiddenText() {
    return hiddenText;
  }

  private void setHiddenText(String hiddenText) {
    this.hiddenText = hiddenText;
  }

  /**
   * Returns the actual text rather than the displayed one.
   */
  public String getText() {
    println("in display--->" + super.getText());
    println("in hidden --->" + getHiddenText());
    return getHiddenText();
  }

  /**
   * Builds the displayed string from the actual text by showing each doubled
   * backslash as a single one.
   */
  private String constructDisplayString(String text) {
    int index = text.indexOf("\\\\", 0);
    int previousIndex = 0;
    String displayString = "";
    int length = text.length();

    for (; index != -1 && index < length; index = text.indexOf("\\\\",
            index + 2)) {
      int counter = 0;
      // A pair right where the last copy stopped adds one backslash. Otherwise the text before the
      // pair is copied, and previousIndex lands on the pair's second backslash, which a later copy
      // keeps. "abc\\d" gives "abc", then "\d".
      if (previousIndex == index) {
        displayString = displayString + "\\"; //append one "\"
        previousIndex = index + 2; //skip the second "\"
      } else {
        displayString = displayString + text.substring(previousIndex, index);
        previousIndex = index + 1;
      }
    }
    // An empty result means no doubled backslash was found, so the text is shown as it is.
    if (displayString.length() == 0) {
      displayString = text;
    } else {
      if (previousIndex != length) {
        displayString = displayString + text.substring(previousIndex, text.length());
      }
    }
    return displayString;
  }

  private boolean isValidEscapeIndex(int index) {

    if (escapeSequencesList.isEmpty()) {
      return false;
    }

    if (index >= 0 && index < escapeSequencesList.size()) {
      return true;
    } else {
      return false;
    }
  }

  private boolean isInEscapeSequence(int index) {
    if (!isValidEscapeIndex(index)) {
      return false;
    }

    if (escapeSequencesList.get(index) == NO_VALUE) {
      return false;
    }
    return true;
  }

  private boolean isBeginEscapeSequence(int index) {

    if (!isInEscapeSequence(index)) {
      return false;
    }

    byte value = escapeSequencesList.get(index);
    if (value != NO_VALUE && value != VALUE) {
      return true;
    }

    return false;
  }

  private int findBeginSequence(int dot) {
    if (!isInEscapeSequence(dot)) {
      return -1;
    }

    for (int i = dot; i >= 0; i--) {
      if (isBeginEscapeSequence(i)) {
        return i;
      }
    }

    return -1;
  }

  private int findEndSequence(int dot) {
    int size;
    int i;
    if (!isInEscapeSequence(dot)) {
      return -1;
    }

    if (isBeginEscapeSequence(dot)) {
      // A beginning entry holds the sequence length, so begin + length is the index just past it.
      // From inside a sequence, the first entry that is not VALUE marks that index. -1 means the
      // sequence runs to the end of the list.
      return dot + escapeSequencesList.get(dot);

    } else {
      size = escapeSequencesList.size();
      for (i = dot + 1; i < size; i++) {
        if (escapeSequencesList.get(i) != VALUE) {
          return i;
        }
      }

    }

    return -1;
  }

  /**
   * Returns the index just past the hex (\x...) or octal escape sequence that
   * starts at beginSequence, or -1 if there is no valid escape sequence there.
   */
  private int findTheEndOfSequence(int beginSequence, String displayString) {
    if (beginSequence == -1 || beginSequence + 2 > displayString.length()) {
      return -1;
    }

    char c = displayString.charAt(beginSequence + 1);
    int endSequence = -1;

    if (c == 'x') {
      if (beginSequence > displayString.length()) {
        return -1;
      } else {
        endSequence = findHexEndSequence(beginSequence + 2, displayString);
      }
      // \x needs at least one hex digit. The hex run has no length limit.
      if (endSequence <= beginSequence + 2) {
        return -1;
      }

    } else {

      // An octal sequence is the digit after the backslash plus at most two more, all below 8.
      // "\012" ends 4 past the backslash, and "\0" ends 2 past it.
      if (Character.isDigit(c)) {
        int i = Character.getNumericValue(c);
        if (i >= 8) {
          return -1;
        } else {
          endSequence = findOctEndSequence(beginSequence + 2, displayString);
        }
      } else {
        //other chars don't start an escape sequence
        return -1;
      }

    }

    return endSequence;
  }

  /**
   * Rebuilds the escape sequence list from the actual text.
   */
  private void constructEscapeSequence(String text) {
      int beginSequence;
      int endSequence;
      int escapeLength;
      int length = text.length();
      escapeSequencesList.clear();
      for (int i = 0; i < length; i++) {
        escapeLength = 0;

        //Not a slash.
        if (text.charAt(i) != '\\') {
          continue;
        }
        //A single slash at the end of the text can't start an escape sequence.
        if (i + 1 >= length) {
          continue;
        }
        //A doubled slash in the text is shown as a single slash, so skip both.
        if (text.charAt(i + 1) == '\\') {
          // Skipping the second backslash keeps the "x41" after a doubled backslash from being
          // read as a sequence.
          i++;
          continue;
        }
        //A single slash followed by a non-slash may start an escape sequence.
        beginSequence=i;
        endSequence = findTheEndOfSequence(beginSequence, text);

        if (endSequence != -1) {
          escapeLength = endSequence - beginSequence;
          putInEscapeSequencesList(i, (byte) escapeLength);
        }
      }
      printEscapeSequenceList();
    }

    /**
     * Puts an escape sequence of the given length into the list at index:
     * its length at the beginning followed by VALUE markers.  Missing
     * positions before index are filled with NO_VALUE.
     */
    public void putInEscapeSequencesList(int index, byte length) {
      int size = escapeSequencesList.size();
      // Pads with NO_VALUE up to index and then appends. When index is inside the list, the
      // entries are inserted before index, so later entries shift right with their chars.
      if (size < index) {
        for (int i = size; i < index; i++) {
          escapeSequencesList.add(NO_VALUE);
        }
      } else {
        if (size > index) {
          for (int i = 0; i < length - 1; i++) {
            escapeSequencesList.add(index, VALUE);
          }
          escapeSequencesList.add(index, length);
          return;
        }
      }

      escapeSequencesList.add(length);

      for (int i = 0; i < length - 1; i++) {
        escapeSequencesList.add(VALUE);
      }
    }

    /**
     * Deletes the elements from-to (inclusive) from the list.  A range
     * reaching past the end of the list is cut at the end.
     */
    public void deleteFromEscapeSequencesList(int from, int to) {

      if (escapeSequencesList.isEmpty()) {
        return;
      }

      if (to < from) {
        return;
      }

      int size = escapeSequencesList.size();

      if (to >= size) { //outside of list
        if (from >= size) { //outside of list, no elements need to be deleted
          return;
        } else { //inside of list, lower part of list needs to be deleted
          to = escapeSequencesList.size() - 1;
        }
      }

      escapeSequencesList.removeFromTo(from, to);
    }

    private void insertToEscapeSequencesList(int location) {
      int size = escapeSequencesList.size();

      if (size < location) {
        return;
      }
      escapeSequencesList.add(location, NO_VALUE);
      printEscapeSequenceList();
    }

    /**
     * Returns the index just past the run of hex digits starting at
     * beginSequence.
     */
    private int findHexEndSequence(int beginSequence, String displayString) {
      int endSequence = beginSequence;

      int length = displayString.length();
      for (int i = beginSequence; i < displayString.length(); i++) {
        if (length - 1 < beginSequence) {
          return endSequence;
        }
        char c = displayString.charAt(i);
        if (Character.isDigit(c) || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F')) {
          endSequence++;
        } else {
          return endSequence;
        }
      }
      return endSequence;
    }

    /**
     * Returns the index just past the octal digits (at most two) starting at
     * beginSequence.
     */
    private int findOctEndSequence(int beginSequence, String displayString) {

      int endSequence = beginSequence;

      int length = displayString.length();
      for (int i = beginSequence; i < beginSequence + 2; i++) {
        if (length - 1 < i) {
          return endSequence;
        }

        char c = displayString.charAt(i);
        if (Character.isDigit(c)) {
          int val = Character.getNumericValue(c);
          if (val >= 8) {
            return endSequence;
          }
          endSequence++;

        } else {
          return endSequence;
        }
      }
      return endSequence;
    }

  /**
   * Keeps the caret and the selection out of the inside of escape sequences.
   */
  public void caretUpdate(CaretEvent e) {

    // The caret moves made below fire caretUpdate again, and this guard stops that reentry.
    if (isInEvent()) {
      return;
    }

    // Caret events carry display positions, while the escape list is indexed by positions in the
    // actual text.
    int dot = findDotLocation(e.getDot());
    int mark = findDotLocation(e.getMark());
    setInEvent(true);
    if (dot == mark) {
      setCaretNoSelection(dot);
    } else {
      setCaretWithSelection(dot, mark);
    }
    setInEvent(false);
  }

  private int lastPosition = 0;

  /**
   * Moves a caret that lies inside an escape sequence to its end for right
   * arrow and delete, and to its beginning otherwise.
   */
  private void setCaretNoSelection(int dot) {
      // A double-click keeps the caret where it landed.
      if (clickCount == 2) {
        return;
      }

      boolean dotInside = isInEscapeSequence(dot);

      if (dotInside && !isBeginEscapeSequence(dot)) {
        int location = dot;
        int beginDot = findBeginSequence(dot);
        int endDot = findEndSequence(beginDot);

        // Left and backspace snap to the sequence beginning, right and delete to just past its
        // end. Other keys and mouse clicks, which set keyCode to VK_LEFT, go to the beginning.
        if (keyCode == java.awt.event.KeyEvent.VK_LEFT || keyCode == java.awt.event.KeyEvent.VK_BACK_SPACE) {
          location = beginDot;
        }
        else if (keyCode == java.awt.event.KeyEvent.VK_RIGHT || keyCode == java.awt.event.KeyEvent.VK_DELETE) {
          location = endDot;
        }
        else {
          location = beginDot;
        }

        if (location != dot) {
          setCaretPosition(findDisplayDotLocation(location));
        }
      }
  }

  private void setCaretWithSelection(int dot, int mark) {

      boolean dotInside = isInEscapeSequence(dot);
      boolean markInside = isInEscapeSequence(mark);

      if (!dotInside && !markInside) {
        return;
      }

      int beginDot = findBeginSequence(dot);
      int endDot = findEndSequence(beginDot);

      int beginMark = findBeginSequence(mark);
      int endMark = findEndSequence(beginMark);

      if (clickCount == 2) {
        int first = findDisplayDotLocation(mark);
        int last = findDisplayDotLocation(getText().indexOf("\\", first));
        if (first == last) {
          moveCaretPosition(0);
        }
      }

      // The selection is widened to cover each sequence it touches. The lower end moves to a
      // sequence beginning and the upper end past the sequence end.
      if (dot < mark) {
        if (markInside) {
          mark = endMark;
        }
        if (dotInside) {
          dot = beginDot;
        }
      }

      else {
        if (markInside) {
          mark = beginMark;
        }
        if (!isBeginEscapeSequence(dot) && dotInside) {
          dot = endDot;
        }
      }

      // Mark is placed first and dot is moved second, so the caret ends at dot and the selection
      // is kept.
      setCaretPosition(findDisplayDotLocation(mark));
      moveCaretPosition(findDisplayDotLocation(dot));
    }

  /**
   * Handles mouse presses and key presses, applying typed and deleted
   * characters to the actual text.
   */
  public void handleEvent(Event evt) {
    if (isInEvent()) {
      return;
    }

    try {
      Node node = (Node) evt.getTarget();
      if (evt.getType().equals("mousedown")) {
        keyCode = java.awt.event.KeyEvent.VK_LEFT; //a click places the caret like a left arrow move
        // The detail of a mousedown is its click count.
        clickCount = ( (MouseEvent)evt ).getDetail();
      }
      if (!evt.getType().equals("keydown")) {
        return;
      }
      clickCount = 1;
      KeyEvent keyEvt = (KeyEvent) evt;

      boolean delete = false;

      // Tell the browser to do nothing with the key event
      evt.preventDefault();

      keyCode = ((KeyEvent) evt).getKeyVal();
      int mod = keyEvt.getVirtKeyVal() & ~java.awt.event.InputEvent.SHIFT_MASK;
      // Any modifier key but Shift lets the event pass unhandled, before inEvent is set.
      if (java.awt.event.KeyEvent.getKeyModifiersText(mod).length() != 0) {
        return;
      }

      //***************************************************************************
      //
      // Ignore special keys
      //
      //***************************************************************************

      if (keyCode == java.awt.event.KeyEvent.VK_SHIFT || keyCode == java.awt.event.KeyEvent.VK_CONTROL ||
          keyCode == 2) {
        return;
      }

      //***************************************************************************
      //
      // Deal with all other keys here
      //
      //***************************************************************************

      setInEvent(true);

      // With inEvent set, setText calls made during the edit leave the escape list alone, because
      // each edit updates it itself. caretUpdate also ignores the caret moves they cause.
      int dot = findDotLocation(getCaret().getDot());
      int mark = findDotLocation(getCaret().getMark());

      String text = hiddenText;

      if (keyCode == java.awt.event.KeyEvent.VK_BACK_SPACE) {
        text = deleteWithBackSpaceKey(text, dot, mark);

      } else if (keyCode == java.awt.event.KeyEvent.VK_DELETE) {
        text = deleteWithDeleteKey(text, dot, mark);

      } else {
        if (!keyEvt.getInputGenerated()) {
          text = insertString(text, keyEvt.getOutputString(), dot, mark);
        }
      }

      setHiddenText(text);
      setInEvent(false);
    } catch (RuntimeException ex) {
      UI.printShouldNotReachHere(ex);
      throw ex;
    }
  }

  /**
   * Deletes backwards from the caret, or the selection.  A backspace inside an
   * escape sequence deletes from the beginning of the sequence.
   */
  private String deleteWithBackSpaceKey(String text, int dot, int mark) {

      if (dot == 0) {
        return text;
      }
      boolean delete = true;

      int start = dot;
      int end = mark;

      if (dot > mark) {
        start = mark;
        end = dot;
      } else if (dot == mark) {
        // Without a selection, the char before the caret is deleted. Inside a sequence, the range
        // widens back to the sequence beginning.
        start--;

        // in an escape sequence: delete from its beginning
        // otherwise: delete the single char before the caret
        if (isInEscapeSequence(start)) {
          start = findBeginSequence(start);
        } else {
          delete = false;
        }
      }

      // Example: with "a\x41b" and the caret at 5, start becomes 1, chars 1 to 4 are removed, and
      // "ab" is left.
      text = deleteHelper(text, start, end, delete);

      if (delete) {
        start++;
        if (findDisplayDotLocation(start) == 0) {
          start++;
        }
        setCaretPosition(findDisplayDotLocation(start));
      }
      printEscapeSequenceList();
      return text;
    }

    /**
     * Deletes forwards from the caret, or the selection.  A delete inside an
     * escape sequence deletes up to the end of the sequence.
     */
    private String deleteWithDeleteKey(String text, int dot, int mark) {

      if (dot == mark && dot >= text.length()) {
        return text;
      }

      boolean delete = true;

      int start = dot;
      int end = mark;

      if (dot > mark) { //forward selection
        start = mark;
        end = dot;
      } else if (dot == mark) {

        // in an escape sequence: delete up to its end
        // otherwise: delete the single char after the caret

        if (isInEscapeSequence(end)) {
          end = findEndSequence(end);
        } else {
          end++;
          delete = false;
        }
      }

      text = deleteHelper(text, start, end, delete);
      if (delete) {
        setCaretPosition(findDisplayDotLocation(start));
      }

      printEscapeSequenceList();
      return text;
    }


  private String insertString(String text, String stringToInsert, int dot, int mark) {
    if (dot != mark) {
      text = deleteWithDeleteKey(text, dot, mark);
      // deleteWithDeleteKey left the caret at the selection start. setText moves the caret, so it
      // is put back afterwards.
      int displayDot = getCaret().getDot();
      dot = findDotLocation(displayDot);
      setText(text);
      //restore the caret position
      getCaret().setDot(displayDot);
    }
    return insert(text, stringToInsert, dot);
  }

  /**
   * If delete is set, deletes the chars from start up to end - 1 first; then
   * deletes the char at start (both chars of a doubled backslash).
   */
  private String deleteHelper(String text, int start, int end, boolean delete) {
    if (delete) {
      // The first delete leaves the last char of the range, which the field's own key handling
      // removes from the display, and moves it to start, so the last delete completes the range.
      // A doubled backslash at the end of the range is that char and is left whole.
      int last = end - 1;
      if (last > start && text.charAt(last) == '\\' && text.charAt(last - 1) == '\\') {
        last--;
      }
      text = delete(text, start, last);
      setText(text);
    }
    return delete(text, start, text.charAt(start));
  }

  /**
   *  Finds the location in the actual text for a location in the displayed
   *  text.  For example, if the actual text is:
   *    0123456789
   * a) abc\\d\\efg\\
   *
   *    displayed as abc\d\efg\
   *
   *  1) if the dot location is 3 then 3 will be returned.
   *  2) if the dot location is 4 then 5 will be returned.
   *  3) if the dot location is 8 then 10 will be returned.
   */
  private int findDotLocation(int dot) {

      String text = getHiddenText();
      int length = text.length();

      if (length == 0) {
        return 0;
      }

      if (dot == 0) {
        return 0;
      }

      int location = 0;
      int i = 0;
      int occur = 0;

      location = text.indexOf("\\\\", i);
      // The limit dot + occur moves on by one for each pair counted, since every pair before the
      // position adds one actual char.
      for (; location != -1 && (location < dot + occur);) {
        occur++;
        location = text.indexOf("\\\\", location+2);
      }
    return dot + occur;
  }

  /**
   * Finds the location in the displayed text for a location in the actual
   * text.  For example, if the actual text is abc\\d\\efg\\ (displayed as
   * abc\d\efg\):
   *
   * 1) if the dot location is 7 then 5 will be returned. 2) if the dot location
   * is 8 then 6 will be returned. 3) if the dot location is 0 then 0 will be
   * returned.
   */
  private int findDisplayDotLocation(int dot) {

    String text = getHiddenText();
    int length = text.length();

    int slash = 0;

    if (dot == 0) {
      return 0;
    }

    int index = text.indexOf("\\\\", 0);

    // Each pair starting before dot makes the display position one smaller.
    for (; index != -1 && (index < dot);) {
      slash++;
      if (index + 2 >= length) {
        break;
      }
      index = text.indexOf("\\\\", index + 2);
    }

    return dot - slash;
  }

  public String insert(String text, String stringToInsert, int dotLocation) {
    // A typed backslash is stored doubled. Each inserted char gets a NO_VALUE entry, where the
    // list reaches that far, so later entries stay lined up with their chars. addEscape sets
    // insertEscape to skip both steps, since it writes the sequence entries itself.
    if (!insertEscape && getKeyCode() == java.awt.event.KeyEvent.VK_BACK_SLASH) {
      stringToInsert = stringToInsert + stringToInsert;
      insertToEscapeSequencesList(dotLocation);
    }
    text = text.substring(0, dotLocation) + stringToInsert
        + text.substring(dotLocation, text.length());

    if (!insertEscape && escapeSequencesList.size() != 0 && escapeSequencesList.size() > dotLocation) {
        insertToEscapeSequencesList(dotLocation);
      }

    return text;
  }

  public String delete(String text, int dotLocation, char deletedChar) {
    int start = 0;
    int end = 1;
    // A backslash is deleted together with its pair: the backslash before it if there is one,
    // otherwise the one after it.
    if (deletedChar == '\\') {
      if (dotLocation >= 1 && text.charAt(dotLocation - 1) == '\\') {
        //backward delete
        start--;
      } else {
        //forward delete
        end++;
      }
    }

    return delete(text, dotLocation + start, dotLocation + end);
  }

  public String delete(String text, int start, int end) {
    // end is exclusive here, so list entries start to end - 1 go with the chars, keeping the list
    // in step with the text.
    deleteFromEscapeSequencesList(start, end - 1);
    text = text.substring(0, start) + text.substring(end, text.length());

    return text;
  }

  public int getKeyCode() {
    return keyCode;
  }

  public boolean isInEvent() {
    return inEvent;
  }

  public void setInEvent(boolean inEvent) {
    this.inEvent = inEvent;
  }

  static void print(String s) {
  }

  static void println(String s) {
  }

  public void addEscape(String escape) {
    int dot = findDotLocation(getCaret().getDot());
    insertEscape = true;
    String text = insert(getText(), escape, dot);
    // Writes the length and the VALUE entries for all escape.length chars of the new sequence, so
    // "\x41" gives 4, 0, 0, 0 at dot.
    putInEscapeSequencesList(dot, (byte) escape.length());
    insertEscape = false;

    // With inEvent set, setText does not rebuild the list and caretUpdate leaves the caret alone.
    setInEvent(true);
    setText(text);
    setInEvent(false);
    printEscapeSequenceList();
  }

  private void printEscapeSequenceList() {
    if (!isDebug()) {
      return;
    }

    if (escapeSequencesList.isEmpty()) {
      return;
    }

    int size = escapeSequencesList.size();
    if (size > 0) {
      System.out.println("\n***********************");
      System.out.print(escapeSequencesList.get(0));
    }
    for (int i = 1; i < size; i++) {
      System.out.print(", ");
      System.out.print(escapeSequencesList.get(i));
    }
    System.out.println("\n***********************");
  }


  public static boolean isDebug() {
    return debug;
  }


  private static boolean debug = false;

  static class ByteArrayList {
    private ArrayList list = new ArrayList();

    public int size() {
      return list.size();
    }

    public boolean isEmpty() {
      return list.isEmpty();
    }

    public byte get(int index) {
      return ( (Byte) list.get(index)).byteValue();
    }

    public void clear() {
      list.clear();
    }

    public void removeFromTo(int from, int to) {
      // Always removes at from, since each removal shifts the next element down. to is inclusive,
      // so to - from + 1 elements go.
      for (int i = from; i <= to; i++) {
        list.remove(from);
      }
    }

    public void add(byte value) {
      list.add(new Byte(value));
    }

    public void add(int index, byte value) {
      list.add(index, new Byte(value));
    }

  }

}
