package net.galrorex.matrixxbt.helper;

/**
 * One message to the lighting controller, a list of string fields such as "GET", "CLOUDDIMMING",
 * "0", and the fields of the controller's answer once it has come.
 */
public class Request {

    private final String[] mParameters;
    /**
     * Empty until an answer comes, so getAnswerParameter before it, or after a bare OK, throws
     * ArrayIndexOutOfBoundsException.
     */
    private String[] mAnswerParameters = new String[0];

    public Request(String... parameters)
    {
        mParameters = parameters;
    }

    String[] getParameters()
    {
        return mParameters;
    }

    public String getAnswerParameter(int i)
    {
        return mAnswerParameters[i];
    }

    void setAnswerParameters(String[] answerParameters)
    {
        mAnswerParameters = answerParameters;
    }
}
