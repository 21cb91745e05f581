/*
 * TextSeries that takes no input: addReading only prints a message, and queueFrame throws
 * UnsupportedOperationException. As a RadioSource, its id is the last timestamp set, 0 before
 * setTimestamp is called.
 */
package org.torlavel.lecteurImpulsions;

import java.util.Date;

public class StubSeries extends TextSeries implements RadioSource
{
  long timestamp;
  public StubSeries(int pPointId, int pPeriodSeconds, boolean fullHistory, String pSeriesName, String template)
  {
    super(pPointId, pPeriodSeconds, fullHistory, pSeriesName, template);
  }
  @Override
  public void addReading(Date d,String s)
  {
    System.out.println("Je ne sais pas faire");
  }

  public void queueFrame(Frame f) {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  public void setTimestamp(long ts)
  {
    timestamp=ts;
  }
  public long getId()
  {
    return timestamp;
  }
}
