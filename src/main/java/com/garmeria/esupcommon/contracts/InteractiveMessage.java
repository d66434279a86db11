package com.garmeria.esupcommon.contracts;

/**
 * Reply of the workflow engine's GetInteractiveTask: the next interactive step of a process
 * (Message) and where the process stands (Result).
 */
public class InteractiveMessage {
    private Message Message;
    private String Nidtask;
    private Result Result;

    public Message getMessage() {
        return Message;
    }

    public String getNidtask() {
        return Nidtask;
    }

    public Result getResult() {
        return Result;
    }

    /**
     * MessageType 2 is a Question to answer; 0 is the choice of receiver in AssingTaskModel.
     */
    public static class Message {
        private AssingTaskModel AssingTaskModel;
        private int MessageType;
        private QuestionMessage Question;

        public AssingTaskModel getAssingTaskModel() {
            return AssingTaskModel;
        }

        public int getMessageType() {
            return MessageType;
        }

        public QuestionMessage getQuestion() {
            return Question;
        }
    }

    public static class Result {
        private String BookMark;
        private String NidProc;

        public String getBookMark() {
            return BookMark;
        }

        public String getNidProc() {
            return NidProc;
        }
    }
}
