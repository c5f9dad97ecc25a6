package ZenlaRo;

/**
 * Holds the StageInfo of a connection, so that bulk loads sharing the cache create the stage once.
 */
class StageInfoCache
{
    private StageInfo stageInfo;

    public synchronized StageInfo getStageInfo()
    {
        return stageInfo;
    }

    public synchronized void setStageInfo(StageInfo stageInfo)
    {
        this.stageInfo = stageInfo;
    }
}
