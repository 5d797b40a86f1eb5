/*
 * Builds a PUT that uploads one message to the messages endpoint. getRequestParams always sends
 * the id, creator, conversation id and read status. It adds text, sticker name, audio, attachment
 * and image only when the message has them. Each file part has its own catch block, so a file that
 * cannot be opened drops only that part.
 */
package com.garvelin.api.conversations;

import com.garvelin.api.BubblyApi;
import com.garvelin.interfaces.ProfileImage;
import com.garvelin.model.conversations.Message;
import com.garvelin.net.RequestImpl;
import com.garvelin.utils.Logger;
import com.garvelin.utils.Utils;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;

import twitter4j.internal.http.RequestMethod;

public class MessageAddRequest extends RequestImpl {
	private Message message;

	public MessageAddRequest(Message message) {
		setHttpMethod(RequestMethod.PUT);
		this.message = message;
	}

	@Override
	public RequestParams getRequestParams() {
		RequestParams params = super.getRequestParams();
		params.put("id", message.getId());
		params.put("creator", message.getUserId());
		params.put("conversation_id", message.getConversationId());

		String text = message.getText();
		if (!Utils.isNullOrEmpty(text))
			params.put("text", text);

		String stickerName = message.getStickerName();
		if (!Utils.isNullOrEmpty(stickerName))
			params.put("sticker_name", stickerName);

		String audioFilePath = message.getAudioUrl();
		// The content type is chosen from the extension, and only .m4a, .aac and .wav are
		// uploaded. A path with any other extension sends no audio part but still sends a
		// duration.
		if (!Utils.isNullOrEmpty(audioFilePath)) {
			File file = new File(audioFilePath);
			try {
				if (audioFilePath.endsWith(".m4a")) {
					params.put("audio", file, "audio/m4a");
				}else if (audioFilePath.endsWith(".aac")) {
					params.put("audio", file, "audio/aac");
				}else if (audioFilePath.endsWith(".wav")) {
					params.put("audio", file, "audio/wav");
				}

				// If opening the audio file throws, this line is skipped too, so no duration is
				// sent.
				params.put("duration", String.valueOf(message.getDuration()));
			} catch (FileNotFoundException e) {
				Logger.logException(e);
			}
		}
		
		
		try {
			if (message.getFile_url() != null) {
				String filePath = message.getFile_url();
				if (filePath != null) {
					File file = new File(filePath);
					// An attachment path that does not exist is skipped silently.
					if (file.exists()) {
						String fileName = file.getName();
						// The text after the last dot becomes the type. For example, "notes.pdf"
						// gives "file/pdf", and a name with no dot gives "file/".
						int dotPos = fileName.lastIndexOf('.');
						String ext = dotPos >= 0 ? fileName.substring(dotPos + 1) : "";
						params.put("attachment", file, "file/" + ext);
					}
				}
			}
		} catch (FileNotFoundException e) {
			Logger.logException(e);
		}

		String imageFile = message.getImageUrl(ProfileImage.ImageType.MESSAGE);
		if (!Utils.isNullOrEmpty(imageFile)) {
			File file = new File(imageFile);
			try {
				// Only an existing regular file is uploaded. A missing path or a directory just
				// logs a debug line.
				if(file.isFile())
				params.put("image", file, "image/jpeg");
				else
					Logger.d("image", "file not exist");
			} catch (FileNotFoundException e) {
				Logger.logException(e);
			}
		}

		// The boolean read status is sent as "1" or "0".
		params.put("read_status", message.isRead_status() ? "1" : "0");

		return params;
	}

	@Override
	public String getURL() {
		return BubblyApi.getConversationMessages();
	}
}
