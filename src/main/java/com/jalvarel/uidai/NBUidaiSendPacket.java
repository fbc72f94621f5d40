/*
 * Describes one request the native library wants sent to the management server: protocol, method,
 * host, path, headers, content type and body. An NBUidaiSendReceiveEvent carries it to the
 * listener, which answers with an NBUidaiReceivePacket.
 */
package com.jalvarel.uidai;

import java.util.List;

/**
 * A request of the native library to the management server.
 */
public class NBUidaiSendPacket
{
    private NBUidaiSendPacketProtocol protocol;
    private NBUidaiSendPacketMethod method;
    private String host;
    private String path;
    /**
     * The list is kept as passed, not copied, so whatever its creator later adds or removes is
     * what getHeaders returns.
     */
    private List<NBUidaiSendPacketHeader> headers;
    private String contentType;
    private byte[] data;

    public NBUidaiSendPacket(NBUidaiSendPacketProtocol protocol, NBUidaiSendPacketMethod method, String host, String path, List<NBUidaiSendPacketHeader> headers, String contentType, byte[] data)
    {
        this.protocol = protocol;
        this.method = method;
        this.host = host;
        this.path = path;
        this.headers = headers;
        this.contentType = contentType;
        // The body bytes are stored by reference, like the header list.
        this.data = data;
    }

    public NBUidaiSendPacketProtocol getProtocol()
    {
        return protocol;
    }

    public NBUidaiSendPacketMethod getMethod()
    {
        return method;
    }

    public String getHost()
    {
        return host;
    }

    public String getPath()
    {
        return path;
    }

    public List<NBUidaiSendPacketHeader> getHeaders()
    {
        return headers;
    }

    public String getContentType()
    {
        return contentType;
    }

    public byte[] getData()
    {
        return data;
    }
}
