/*
 * Parses a counts XML file into a CountsImpl supplied by the caller. readFile hands the file to
 * CountsXmlReader, which forwards every start and end tag to a delegate. That delegate is chosen
 * from the doctype, and only counts_v1.xsd gives one. The v1 handler copies the set's name,
 * description and year, and adds one CountImpl per count element. It then attaches each following
 * volume element to the count opened most recently, so volumes depend on document order.
 */
package com.welrania.via.extensions.carcounts.data;

import com.welrania.utils.data.IdCache;
import com.welrania.utils.data.StringCache;
import com.welrania.utils.data.coords.Coord;
import com.welrania.utils.data.coords.CoordImpl;
import com.welrania.utils.xml.AbstractXmlParser;
import com.welrania.utils.xml.XmlTagHandler;

import java.io.IOException;
import java.util.Stack;

import org.xml.sax.Attributes;

// NOTE This class assumes that there is only one <count> tag for each link ID in the file
public class MatsimCountsReader
{
  /**
   * Filled in place, so entries already present stay unless a new count has the same link id.
   */
  private final CountsImpl counts;
  
  public MatsimCountsReader(CountsImpl counts)
  {
    this.counts = counts;
  }

  public void readFile(String filename) throws IOException
  {
    new CountsXmlReader(counts).parse(filename);
  }

  private static class CountsXmlReader extends AbstractXmlParser
  {
    private XmlTagHandler delegate = null;
    private final CountsImpl counts;
    
    public CountsXmlReader(CountsImpl counts)
    {
      this.counts = counts;
    }
    
    @Override
    public void startTag(String name, Attributes atts, Stack<String> context)
    {
      this.delegate.startTag(name, atts, context);
    }
    
    @Override
    public void endTag(String name, String content, Stack<String> context)
    {
      this.delegate.endTag(name, content, context);
    }
    
    @Override
    protected void setDoctype(String doctype)
    {
      super.setDoctype(doctype);
      
      // Only the first matching doctype sets the delegate, and any other doctype leaves it null.
      if((this.delegate == null) && "counts_v1.xsd".equals(doctype))
      {
        this.delegate = new CountsXmlV1Reader(this.counts);
      }
    }
  }
  
  private static class CountsXmlV1Reader implements XmlTagHandler
  {
    private final CountsImpl counts;
    private CountImpl currentCount;
    
    public CountsXmlV1Reader(CountsImpl counts)
    {
      this.counts = counts;
    }
    
    @Override
    public void startTag(String name, Attributes atts, Stack<String> context)
    {
      // The volume gets h minus one as its hour, so h="9" val="1300" becomes hour 8 with value
      // 1300.0.
      if("volume".equals(name))
      {
        // <volume h="9" val="1300" />
        this.currentCount.addVolume(new VolumeImpl(Integer.parseInt(atts.getValue("h")) - 1, Double.parseDouble(atts.getValue("val"))));
      }
      else if("count".equals(name))
      {
        // <count loc_id="1" cs_id="A1" x="136807.76" y="4363416.73">
        Coord coord = null;
        String x = atts.getValue("x");
        String y = atts.getValue("y");

        // A coordinate is built only when both x and y are present; otherwise the count's coord is
        // null.
        if ((x != null) && (y != null))
        {
          coord = new CoordImpl(x, y);
        }
        // The new count becomes current before it is added, so later volume tags land on it.
        // CountsImpl keys by link id, so a repeated loc_id replaces the earlier count.
        currentCount = new CountImpl(IdCache.get(atts.getValue("loc_id")), StringCache.get(atts.getValue("cs_id")), coord);
        this.counts.addCount(currentCount);
      }
      else if("counts".equals(name))
      {
        // Each of name, desc and year is copied only when present, so missing attributes keep the
        // current values, which are null on a new CountsImpl.
        String value = atts.getValue("name");

        if (value != null)
        {
          this.counts.setName(value);
        }
        value = atts.getValue("desc");
        if (value != null)
        {
          this.counts.setDescription(value);
        }
        value = atts.getValue("year");
        if (value != null)
        {
          this.counts.setYear(value);
        }
      }
    }

    /**
     * Closing tags change nothing, so currentCount stays set until the next count element.
     */
    @Override
    public void endTag(String name, String content, Stack<String> context)
    {
      // Empty.
    }

  }
}
