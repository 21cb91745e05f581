/*
 * Takes timestamped text readings and gives a short label for itself.
 */
package org.torlavel.lecteurImpulsions;

import java.util.Date;

public interface ReadingSink
{
    String getLabel();
    void addReading(Date date,String value);
}
