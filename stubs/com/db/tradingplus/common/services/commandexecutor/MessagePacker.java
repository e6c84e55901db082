/* Stand-in for the trading platform's message packing: a message body is the Java serialized form
   of the message object. */
package com.db.tradingplus.common.services.commandexecutor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

public class MessagePacker {
    private MessagePacker() {
    }

    public static Object unpackMessage(byte[] data) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
        try {
            return in.readObject();
        } finally {
            in.close();
        }
    }
}
