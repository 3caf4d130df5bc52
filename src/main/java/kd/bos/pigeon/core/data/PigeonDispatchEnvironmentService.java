/*
 * Registers dispatch support for business type "pigeon", naming PigeonMessageSource as the class
 * that produces its stream of PigeonMessageDTO messages.
 */
package kd.bos.pigeon.core.data;

import kd.bos.pigeon.dispatch.source.DispatchSourceFunction;
import kd.bos.pigeon.dispatch.support.DispatchExecutionEnvironmentService;

public class PigeonDispatchEnvironmentService implements DispatchExecutionEnvironmentService {

    @Override
    public String bizType() {
        return "pigeon";
    }

    @Override
    public Class<? extends DispatchSourceFunction<PigeonMessageDTO>> sourceFunctionClass() {
        return PigeonMessageSource.class;
    }
}
