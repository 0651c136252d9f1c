// Stand-in for the platform's operation that only carries its options to the plugins.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.operate.FormOperate;

public class Donothing extends FormOperate {
    private OperateOption option;

    public Donothing() {
        this(null, OperateOption.create());
    }

    public Donothing(String operateKey, OperateOption option) {
        super(operateKey, "donothing", option);
        this.option = option;
    }

    @Override
    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }
}
