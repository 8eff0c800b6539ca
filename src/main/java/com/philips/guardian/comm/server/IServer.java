package com.philips.guardian.comm.server;

import com.philips.guardian.comm.connection.TimeoutSettings;
import com.philips.guardian.comm.messages.MessageBase;
import com.philips.guardian.comm.messages.MessageReceivedListener;
import com.philips.guardian.comm.messages.entities.Unit;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.util.List;

import org.joda.time.LocalDateTime;
import org.joda.time.Period;

public interface IServer {

    /**
     * Returns the address of this server
     *
     * @return the address
     */
    public InetSocketAddress getServerAddress();

    /**
     * Set the time difference between this server and the handheld
     * @param time a time from the server
     */
    public void setTimeOffset(LocalDateTime time);

    /**
     * Difference between the handheld clock and server time, as last set by setTimeOffset.
     */
    public Period getTimeOffset();

    public TimeoutSettings getTimeoutSettings();
    /**
     * In Server, both overloads return null when no matching answer arrives within the timeout.
     */
    public MessageBase sendMessageAndWaitForAnswer(MessageBase message) throws InterruptedException;
    public MessageBase sendMessageAndWaitForAnswer(MessageBase message, int timeoutMs) throws InterruptedException;
    public void sendMessage(MessageBase message);

    public String getId();

    /*
    Gets list of units
     */
    public List<Unit> getUnits();
    /*
     Gets a unit of the list by its id
     */
    public Unit getUnitById(String id);

    /*
    Sets list of units
     */
    public void setUnits(List<Unit> units);

    public void addMessageReceivedListener(MessageReceivedListener listener);
    public void removeMessageReceivedListener(MessageReceivedListener listener);

    /**
     * connect and reconnect can fail with I/O or security errors; disconnect declares none.
     */
    public void connect() throws IOException, GeneralSecurityException;
    public void reconnect() throws IOException, GeneralSecurityException;
    public void disconnect();
    public boolean isConnected();

    public void determineIpAddressByHostName();
}
