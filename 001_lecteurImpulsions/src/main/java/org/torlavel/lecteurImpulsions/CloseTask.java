package org.torlavel.lecteurImpulsions;

import java.io.IOException;

/**
 * Closes the reader and the serial port of a session on a separate thread.
 */
class CloseTask extends Thread
{

  final PortSession owner;

  CloseTask(PortSession parent)
  {
    owner = parent;
  }

  @Override
      public void run()
  {
    try
    {
      // The reader is closed before the port, and the port's event listener is removed before the
      // port itself is closed.
      if (owner.reader != null)
      {
        owner.reader.close();
      }
      if (owner.serialPort != null)
      {
        owner.serialPort.removeEventListener();
        owner.serialPort.close();
      }
    }
    catch (IOException ex)
    {
      ex.printStackTrace();
    }
  }
}
