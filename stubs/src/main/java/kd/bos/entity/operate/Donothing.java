// Stand-in for the platform's "do nothing" operation: the plugins do all its work.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.operate.FormOperate;

public class Donothing extends FormOperate {
    private OperateOption option;

    public Donothing() {
        this(null, "donothing", OperateOption.create());
    }

    public Donothing(String operateKey, String type, OperateOption option) {
        super(operateKey, type, option);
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
