// Stand-in for the Intrasonics decoder library (com.intrasonics.decoderlibrary.IntrasonicsDecoder), which decodes
// codes that TV ads carry in sound. Nothing here records audio: whoever runs the app calls
// sharedIntrasonicsDecoder.hear(code) to make the running decoder hear a code, or hear(null) to make it lose the
// microphone. A started decoder has the microphone again and soon reports a confidence of 0 (no signal yet).
package com.intrasonics.decoderlibrary;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class IntrasonicsDecoder {

	public static final IntrasonicsDecoder sharedIntrasonicsDecoder = new IntrasonicsDecoder();

	public enum IntrasonicsDecoderReturnValue {
		ID_SUCCESS,
		ID_ERROR_ALREADY_STARTED,
		ID_ERROR_NOT_STARTED
	}

	/** How sure the decoder is of the signal it hears, from 0 to 1. */
	public static class IntrasonicsDecoderConfidence {
		public final float confidence;

		public IntrasonicsDecoderConfidence(float confidence) {
			this.confidence = confidence;
		}
	}

	public static class IntrasonicsDecoderError {
		public enum IntrasonicsDecoderErrorCode {
			ID_ERROR_MIC_LOST
		}

		public final IntrasonicsDecoderErrorCode errorCode;

		public IntrasonicsDecoderError(IntrasonicsDecoderErrorCode errorCode) {
			this.errorCode = errorCode;
		}
	}

	public static class IntrasonicsDecoderEvent {
		/** The code heard, in decimal, e.g. "213303". */
		public final String eventValue;

		public IntrasonicsDecoderEvent(String eventValue) {
			this.eventValue = eventValue;
		}
	}

	public interface IntrasonicsDecoderErrorListener {
		void onIntrasonicsDecoderError(IntrasonicsDecoderError error);
	}

	public interface IntrasonicsDecoderEventListener {
		void onIntrasonicsDecoderEvent(IntrasonicsDecoderEvent event);

		void onIntrasonicsDecoderConfidenceChange(IntrasonicsDecoderConfidence confidence);
	}

	private final List<IntrasonicsDecoderErrorListener> errorListeners =
			new CopyOnWriteArrayList<IntrasonicsDecoderErrorListener>();
	private final List<IntrasonicsDecoderEventListener> eventListeners =
			new CopyOnWriteArrayList<IntrasonicsDecoderEventListener>();
	private volatile boolean started;

	private IntrasonicsDecoder() {
	}

	public synchronized IntrasonicsDecoderReturnValue intrasonicsDecoderStart() {
		if (started) {
			return IntrasonicsDecoderReturnValue.ID_ERROR_ALREADY_STARTED;
		}
		started = true;
		// Once listening, the decoder reports its first confidence: no signal yet.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (started) {
					IntrasonicsDecoderConfidence confidence = new IntrasonicsDecoderConfidence(0f);
					for (IntrasonicsDecoderEventListener listener : eventListeners) {
						listener.onIntrasonicsDecoderConfidenceChange(confidence);
					}
				}
			}
		});
		return IntrasonicsDecoderReturnValue.ID_SUCCESS;
	}

	public synchronized IntrasonicsDecoderReturnValue intrasonicsDecoderStop() {
		if (!started) {
			return IntrasonicsDecoderReturnValue.ID_ERROR_NOT_STARTED;
		}
		started = false;
		return IntrasonicsDecoderReturnValue.ID_SUCCESS;
	}

	public void intrasonicsDecoderRegisterErrorCallbackHandler(IntrasonicsDecoderErrorListener listener) {
		if (listener != null && !errorListeners.contains(listener)) {
			errorListeners.add(listener);
		}
	}

	public void intrasonicsDecoderUnregisterErrorCallbackHandler(IntrasonicsDecoderErrorListener listener) {
		errorListeners.remove(listener);
	}

	public void intrasonicsDecoderRegisterEventCallbackHandler(IntrasonicsDecoderEventListener listener) {
		if (listener != null && !eventListeners.contains(listener)) {
			eventListeners.add(listener);
		}
	}

	public void intrasonicsDecoderUnregisterEventCallbackHandler(IntrasonicsDecoderEventListener listener) {
		eventListeners.remove(listener);
	}

	/**
	 * The stand-in's input, in place of the microphone. While the decoder is started, a code is heard: the event
	 * listeners get a full confidence change and then an event whose eventValue is the code. A null code means the
	 * microphone was lost: the error listeners get ID_ERROR_MIC_LOST. Listeners are called on the calling thread.
	 * Returns false, and calls nobody, while the decoder is stopped.
	 */
	public boolean hear(String code) {
		if (!started) {
			return false;
		}
		if (code == null) {
			IntrasonicsDecoderError error = new IntrasonicsDecoderError(IntrasonicsDecoderError.IntrasonicsDecoderErrorCode.ID_ERROR_MIC_LOST);
			for (IntrasonicsDecoderErrorListener listener : errorListeners) {
				listener.onIntrasonicsDecoderError(error);
			}
		} else {
			IntrasonicsDecoderConfidence confidence = new IntrasonicsDecoderConfidence(1f);
			IntrasonicsDecoderEvent event = new IntrasonicsDecoderEvent(code);
			for (IntrasonicsDecoderEventListener listener : eventListeners) {
				listener.onIntrasonicsDecoderConfidenceChange(confidence);
				listener.onIntrasonicsDecoderEvent(event);
			}
		}
		return true;
	}
}
