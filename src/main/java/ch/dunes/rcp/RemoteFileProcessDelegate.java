package ch.dunes.rcp;

/**
 * Told of the steps of a remote file process.
 */
public interface RemoteFileProcessDelegate
{
    void willStart(RemoteFileProcess process);

    void didStart(RemoteFileProcess process);

    void didFinish(RemoteFileProcess process);

    void didAbort(RemoteFileProcess process, String code);

    void didStop(RemoteFileProcess process, Exception error);
}
