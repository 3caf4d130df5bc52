/*
 * Holds a batch's per-task results and classifies the batch once, in the constructor.
 */
package kd.bos.pigeon.dispatch.support;

import java.util.List;

/**
 * 一批派发任务的结果
 */
public class DispatchJobResult<T> {

    private final List<DispatchTaskResultVO<T>> resultList;
    private final DispatchJobResultType jobResultType;

    public DispatchJobResult(List<DispatchTaskResultVO<T>> resultList) {
        this.resultList = resultList;
        long successCount = resultList.stream().filter(DispatchTaskResultVO::isSuccess).count();
        // An empty list gives 0 successes out of 0 and so counts as ALL, because this check comes
        // before the NONE check; 2 of 3 successful gives PART.
        if (successCount == resultList.size()) {
            this.jobResultType = DispatchJobResultType.ALL;
        } else if (successCount == 0) {
            this.jobResultType = DispatchJobResultType.NONE;
        } else {
            this.jobResultType = DispatchJobResultType.PART;
        }
    }

    public DispatchJobResultType getJobResultType() {
        return jobResultType;
    }

    public List<DispatchTaskResultVO<T>> getResultList() {
        return resultList;
    }
}
