/*
 * Holds one numeric error code, zero until set, passed with deviceError notifications.
 */
package com.zalsalin.dmtp;

class UsbErrorEvent
{
    public UsbErrorEvent() {}
    
    private long m_lCode = 0;
    
    public long getCode()
    {
        return m_lCode;
    }

    public void setCode( long lCode )
    {
        m_lCode = lCode;
    }
}
