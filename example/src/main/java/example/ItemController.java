/*
 * Answers every request to /items/{id} with a plain-text line naming the id, and asks through
 * WebLog for the id, tags[] and q request values to be recorded with each call.
 */
package example;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import cn.brarilin.cerc.dlog.client.WebLog;

/**
 * 示例controller：每次访问都会记录一条日志。
 */
@Controller
public class ItemController {

	@WebLog(params = "id,tags[],q")
	@RequestMapping("/items/{id}")
	@ResponseBody
	public String show(HttpServletRequest request, @PathVariable("id") String id) {
		return "item " + id + "\n";
	}
}
