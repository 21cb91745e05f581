package org.torlavel.lecteurImpulsions;

public interface StatusSource
{
    int getCount();
    boolean isActive();
}
