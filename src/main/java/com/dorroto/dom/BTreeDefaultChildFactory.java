/*
 * Creates BTreeDefaultChild instances behind new proxy elements and produces their serialized
 * attribute records from a DOM element or an input stream. Both readers build the record in a
 * reusable scratch buffer, grown by doubling, and return a trimmed copy; clear drops that buffer.
 * The parent given by setParent is passed to every child it creates.
 */
package com.dorroto.dom;

import java.io.IOException;
import java.io.InputStream;

import org.w3c.dom.Element;

class BTreeDefaultChildFactory extends BTreeChildFactory
{
   private String[] attributeNames;
   private byte[] buf;

   public BTreeDefaultChildFactory(String uri, String localName, String qName, String[] attributeNames)
   {
      super(uri, localName, qName);
      this.attributeNames = attributeNames;
   }

   protected BTreeChild newChild(BTreeChildProxyElement referent, byte[] data, ElementTreeNode node, int offset)
   {
      return new BTreeDefaultChild(referent, parent, node, offset, attributeNames, data);
   }

   protected BTreeChild newChild(BTreeChildProxyElement referent, BTreeChild oldChild, ElementTreeNode node, int offset)
   {
      return new BTreeDefaultChild(referent, parent, node, offset, attributeNames, oldChild);
   }

   /**
    * The proxy is made first because the child weakly refers to it; the proxy then gets its child
    * link.
    */
   public BTreeChildProxyElement newChild(byte[] data, ElementTreeNode node, int offset)
   {
      BTreeChildProxyElement referent = newProxyElement();
      BTreeChild child = newChild(referent, data, node, offset);
      referent.child = child;
      return referent;
   }

   public BTreeChildProxyElement newChild(BTreeChild oldChild, ElementTreeNode node, int offset)
   {
      BTreeChildProxyElement referent = newProxyElement();
      BTreeChild child = newChild(referent, oldChild, node, offset);
      referent.child = child;
      return referent;
   }

   // Returns -1 on EOF.
   private static int readShort(InputStream in) throws IOException
   {
      int b1 = in.read();
      if (b1 < 0)
      {
         return b1;
      }
      int b2 = in.read();
      if (b2 < 0)
      {
         return b2;
      }
      // Combines the first byte as the high byte: 0x01 then 0x02 give 258.
      return (b1 << 8) | b2;
   }

   /**
    * Doubles until offset is a valid index; length 1024 with offset 1500 grows to 2048.
    */
   private void checkBuf(int offset)
   {
      while (offset >= buf.length)
      {
         byte[] newBuf = new byte[buf.length * 2];
         System.arraycopy(buf, 0, newBuf, 0, buf.length);
         buf = newBuf;
      }
   }

   /**
    * Element.getAttribute returns "" for a missing attribute, so each name yields a record,
    * possibly of zero length.
    */
   public byte[] readFrom(Element element)
   {
      if (buf == null)
      {
         buf = new byte[1024];
      }
      byte[] data;
      int len = attributeNames.length;
      int attrLength;
      int offset = 0;
      for (int i = 0; i < len; i++)
      {
         String value = element.getAttribute(attributeNames[i]);
         try
         {
            data = value.getBytes("UTF-8");
         }
         catch (Exception e)
         {
            throw (IllegalStateException)(new IllegalStateException().initCause(e));
         }
         attrLength = data.length;
         // Makes room for the two length bytes plus the value.
         checkBuf(offset + attrLength + 2);
         buf[offset++] = (byte)(attrLength & 0xFF);
         buf[offset++] = (byte)(attrLength >>> 8);
         System.arraycopy(data, 0, buf, offset, attrLength);
         offset += attrLength;
      }
      data = new byte[offset];
      System.arraycopy(buf, 0, data, 0, offset);
      return data;
   }

   /**
    * Returns null if the stream ends anywhere within the records, discarding the partial record.
    */
   public byte[] readFrom(InputStream in) throws IOException
   {
      if (buf == null)
      {
         buf = new byte[1024];
      }
      int len = attributeNames.length;
      int attrLength;
      int offset = 0;
      for (int i = 0; i < len; i++)
      {
         attrLength = readShort(in);
         if (attrLength == -1)
         {
            return null;
         }
         checkBuf(offset + attrLength + 2);
         // The length read high byte first is stored low byte first, the layout BTreeDefaultChild
         // reads.
         buf[offset++] = (byte)(attrLength & 0xFF);
         buf[offset++] = (byte)(attrLength >>> 8);
         int readSize = 0;
         // InputStream.read may return fewer bytes than asked, so reading repeats until the value
         // is complete.
         while (readSize < attrLength)
         {
            int n = in.read(buf, offset + readSize, attrLength - readSize);
            if (n < 0)
            {
               return null;
            }
            readSize += n;
         }
         offset += attrLength;
      }
      byte[] data = new byte[offset];
      System.arraycopy(buf, 0, data, 0, offset);
      return data;
   }

   /**
    * Releases the scratch buffer; the next read allocates a fresh 1024-byte one.
    */
   public void clear()
   {
      this.buf = null;
   }
}
