// Stand-in for chatkit's MessageContentType (library not served): a message with an image is shown by the image holders.
package com.stfalcon.chatkit.commons.models;

public interface MessageContentType extends IMessage {
    interface Image extends MessageContentType {
        String getImageUrl();
    }
}
