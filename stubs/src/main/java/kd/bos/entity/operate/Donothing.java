// Stand-in for the platform's "do nothing" operation: the plugins do all its work.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.operate.FormOperate;

public class Donothing extends FormOperate {

    public Donothing(String operateKey, String type, OperateOption option) {
        super(operateKey, type, option);
    }
}
