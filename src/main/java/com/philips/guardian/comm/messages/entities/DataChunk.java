/*
 * Holds one chunk of measurement samples read from XML: a chunk time, the period between samples,
 * and all samples in one space-separated string that getValues splits on demand.
 */
package com.philips.guardian.comm.messages.entities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/*
 * DataChunk provides a collection of measurement data.
 */
@Root
public class DataChunk {

   /**
    * A time stamp
    */
   @Attribute(name = "chunktime")
   private long chunktime = 0;

   /**
    * The delay between the consecutive values.
    */
   @Attribute(name = "sampleperiod")
   private int samplePeriod = 0;

   @Element(name = "Value", required = false)
   private String values = null;

   public int getSamplePeriod() {
      return samplePeriod;
   }

   public long getChunktime()
   {
      return this.chunktime;
   }
   
   public List<String> getValues() {
      // A missing Value element gives a fresh, modifiable empty list.
      if (values == null) return new ArrayList<String>();
      // "12 15 18" splits into three strings, and two adjacent spaces yield an empty entry; the
      // returned list is fixed-size.
      return Arrays.asList(values.split(" "));
   }
}
